/*
 * Exercises repository methods whose queries are derived from their names, against four books
 * inserted once in @BeforeAll and refreshed so searches see them. Results are compared as sorted
 * id lists, so hit order does not matter except where paging picks the hits.
 */
package cn.bradevik.test;

import cn.bradevik.elasticsearch.exception.GlobalSystemException;
import cn.bradevik.elasticsearch.model.jpa.JpaBetween;
import cn.bradevik.elasticsearch.model.page.PageRequest;
import cn.bradevik.elasticsearch.model.page.PageResponse;
import cn.bradevik.test.app.Book;
import cn.bradevik.test.app.BookRepository;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static cn.bradevik.test.EsTestSupport.sortedIds;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DerivedQueryTest {

    private static final BookRepository books = EsTestSupport.app(BookRepository.class);

    @BeforeAll
    static void books() {
        // Authors jpa and jpa2 and prices 1005 to 1035 are relied on by every assertion below.
        books.insert(new Book("j1", "jpa", "alpha river", 1005.0));
        books.insert(new Book("j2", "jpa", "beta river", 1015.0));
        books.insert(new Book("j3", "jpa", "gamma lake", 1025.0));
        books.insert(new Book("j4", "jpa2", "delta sea", 1035.0));
        EsTestSupport.refresh("book");
    }

    @Test
    void methodNamesBecomeQueries() {
        assertEquals(Arrays.asList("j2", "j3"), sortedIds(books.findByAuthorAndPriceGreaterThan("jpa", 1010.0)));
        // Or: author jpa2 matches j4 and price 1005 matches j1.
        assertEquals(Arrays.asList("j1", "j4"), sortedIds(books.findByAuthorOrPrice("jpa2", 1005.0)));
        // Page 1 of size 1: the total counts both river titles while the data holds only j1.
        PageResponse<Book> page = books.findByTitleLike("river", new PageRequest(1, 1));
        assertEquals(2, page.getTotal());
        assertEquals(Collections.singletonList("j1"), sortedIds(page.getData()));
        assertEquals("j3", books.findByTitle("lake").getId());
        assertEquals("j3", books.findByAuthorAndPrice("jpa", 1025.0).get().getId());
        // Only j2 comes back, so 1005 is excluded and 1015 included.
        assertEquals(Collections.singletonList("j2"), sortedIds(books.findByPriceBetween(new JpaBetween(1005.0, 1015.0))));
        assertEquals(Collections.singletonList("j4"), sortedIds(books.findByAuthorIn(Collections.singletonList("jpa2"))));
    }

    @Test
    void flagPartsTakeNoArgumentAndPatternPartsMatchPatterns() {
        assertEquals(Arrays.asList("j1", "j2", "j3"), sortedIds(books.findByShelfIsNullAndAuthor("jpa")));
        // gam starts gamma (j3), lta ends delta (j4), and be.a matches beta (j2).
        assertEquals(Arrays.asList("j2", "j3", "j4"), sortedIds(books.findByTitleStartingWithOrTitleEndingWithOrTitleRegex("gam", "lta", "be.a")));
    }

    @Test
    void wrongArgumentsAndUnsupportedKeywordsFail() {
        // Between needs a JpaBetween and In needs a collection; a plain value must be rejected.
        assertThrows(GlobalSystemException.class, () -> books.findByPriceBetween(5.0));
        assertThrows(GlobalSystemException.class, () -> books.findByAuthorIn("jpa"));
        assertTrue(assertThrows(RuntimeException.class, () -> books.findByTitleNotLike("river")).getMessage().startsWith("Illegal criteria found 'NOT_LIKE"));
    }
}
