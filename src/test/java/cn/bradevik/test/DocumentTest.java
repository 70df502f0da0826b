/*
 * Integration tests for BookRepository: insert, findById, partial and full updateById, delete,
 * generated ids, query objects across indices, and paging past the result window. Each test uses
 * its own author value to keep its documents apart in the shared book index and calls
 * EsTestSupport.refresh before searching; findById reads right after insert without a refresh.
 */
package cn.bradevik.test;

import cn.bradevik.elasticsearch.constant.enumeration.RangeKeyword;
import cn.bradevik.elasticsearch.exception.GlobalSystemException;
import cn.bradevik.elasticsearch.model.es.EsRange;
import cn.bradevik.elasticsearch.model.page.PageRequest;
import cn.bradevik.elasticsearch.model.page.PageResponse;
import cn.bradevik.elasticsearch.model.page.SkipPageModel;
import cn.bradevik.test.app.Book;
import cn.bradevik.test.app.BookQuery;
import cn.bradevik.test.app.BookRepository;
import cn.bradevik.test.app.LibraryQuery;
import cn.bradevik.test.app.Magazine;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import static cn.bradevik.test.EsTestSupport.ids;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DocumentTest {

    private final BookRepository books = EsTestSupport.app(BookRepository.class);

    @Test
    void writeReadUpdateDeleteAndQuery() {
        assertTrue(books.insert(new Book("d1", "doc", "Old Title", 10.0, "s1", null, null)));
        // The same s1 value passed at insert is given with the id on each lookup and delete.
        Book stored = books.findById("d1", "s1").get();
        assertEquals("Old Title", stored.getTitle());
        assertNotNull(stored.getCreateTime());
        assertNotNull(stored.getUpdateTime());

        // With true the null title is left untouched and only price changes to 12; with false, on
        // the next update, the null overwrites the title.
        assertTrue(books.updateById(new Book("d1", "doc", null, 12.0, "s1", null, null), true));
        stored = books.findById("d1", "s1").get();
        assertEquals("Old Title", stored.getTitle());
        assertEquals(12.0, stored.getPrice());
        assertTrue(books.updateById(new Book("d1", "doc", null, 12.0, "s1", null, null), false));
        assertNull(books.findById("d1", "s1").get().getTitle());

        books.insert(new Book("d2", "doc", "b", 20.0, "s1", null, null));
        books.insert(new Book("d3", "doc", "c", 30.0, "s1", null, null));
        EsTestSupport.refresh("book");
        // Prices 12, 20 and 30 sorted descending give d3 and d2 on page 1 of size 2, and
        // searchAfter holds the last hit's sort value, 20.0.
        PageResponse<Book> page = books.findForPage(new BookQuery().setAuthor("doc").setPriceOrder("desc"), new PageRequest(1, 2));
        assertEquals(3, page.getTotal());
        assertEquals(Arrays.asList("d3", "d2"), ids(page.getData()));
        assertArrayEquals(new Object[]{20.0}, page.getSearchAfter());

        assertTrue(books.deleteById("d1", "s1"));
        assertFalse(books.findById("d1", "s1").isPresent());
        // The document is already gone, so a second delete reports false.
        assertFalse(books.deleteById("d1", "s1"));
    }

    @Test
    void generatedIdComesBackInThePrimaryIdField() {
        Book book = new Book(null, "generated", "t", 1.0);
        books.insert(book);
        // insert writes the generated id back into the passed Book.
        assertNotNull(book.getId());
        assertEquals(book.getId(), books.findById(book.getId()).get().getId());
        EsTestSupport.refresh("book");
        assertEquals(book.getId(), books.<BookQuery, Book>findOne(new BookQuery().setAuthor("generated")).get().getId());
    }

    @Test
    void queryObjectClausesRoutingAndIndices() {
        books.insert(new Book("q1", "query", "crimson apple", 5.0, "s1", null, null));
        books.insert(new Book("q2", "query", "green pear", 15.0, "s2", null, null));
        books.insert(new Book("q3", "query", "crimson cherry", 25.0, "s1", null, null));
        EsTestSupport.app(Magazine.MagazineRepository.class).insert(new Magazine("query", "monthly"));
        EsTestSupport.refresh("book", "magazine");

        assertEquals(Arrays.asList("q1", "q3"), ids(books.findAll(new BookQuery().setTitleWords("crimson"))));
        // GTE 10 and LT 30 keep q2 (15) and q3 (25) and drop q1 (5).
        EsRange range = new EsRange(RangeKeyword.GTE, 10, RangeKeyword.LT, 30, null, null, null);
        assertEquals(Arrays.asList("q2", "q3"), ids(books.findAll(new BookQuery().setAuthor("query").setPrice(range))));
        assertEquals(Arrays.asList("q1", "q3"), ids(books.findAll(new BookQuery().setAuthor("query").setShelf("s1"))));
        // LibraryQuery spans book and magazine: three books plus one magazine give 4.
        assertEquals(4, books.findAll(new LibraryQuery("query")).size());
    }

    @Test
    void pagingPastTheWindow() {
        for (int i = 1; i <= 5; i++) {
            books.insert(new Book("p" + i, "paging", "t", (double) i));
        }
        EsTestSupport.refresh("book");
        BookQuery query = new BookQuery().setAuthor("paging");
        PageResponse<Book> first = books.findForPage(query, new PageRequest(1, 2));
        assertEquals(Arrays.asList("p1", "p2"), ids(first.getData()));

        // Page 5001 is accepted here because searchAfter from the first page continues the sort,
        // giving p3 and p4.
        PageRequest after = new PageRequest(5001, 2).setSearchAfter(first.getSearchAfter());
        assertEquals(Arrays.asList("p3", "p4"), ids(books.<BookQuery, Book>findForPage(query, after).getData()));

        SkipPageModel skip = new SkipPageModel();
        skip.setFieldName("price");
        skip.setGt(2.0);
        // Worked case: skipTotal 9998 hits are treated as skipped, price > 2 leaves p3, p4 and p5,
        // and page 5001 of size 2 starts at offset 10000 - 9998 = 2, so only p5 remains; the total
        // is 9998 plus those 3.
        PageRequest skipped = new PageRequest(5001, 2).setSkipPage(Collections.singletonList(skip)).setSkipTotal(9998);
        PageResponse<Book> page = books.findForPage(query, skipped);
        assertEquals(Collections.singletonList("p5"), ids(page.getData()));
        assertEquals(9998 + 3, page.getTotal());

        // Deep pages without searchAfter fail, and so does page 5002 given only skipPage.
        assertThrows(GlobalSystemException.class, () -> books.findForPage(query, new PageRequest(5001, 2)));
        assertThrows(GlobalSystemException.class, () -> books.findForPage(query, new PageRequest(5002, 2).setSkipPage(Collections.singletonList(skip))));
    }
}
