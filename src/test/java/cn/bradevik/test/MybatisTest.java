/*
 * Checks that the mapper statement "byAuthor" in namespace "book", loaded from the mapper XML that
 * AppConfig points to, receives the named parameters author, title and prices. The test inserts
 * three "mb" books, refreshes, then varies which optional parameters are set.
 */
package cn.bradevik.test;

import cn.bradevik.test.app.Book;
import cn.bradevik.test.app.BookRepository;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static cn.bradevik.test.EsTestSupport.sortedIds;
import static org.junit.jupiter.api.Assertions.assertEquals;

class MybatisTest {

    private final BookRepository books = EsTestSupport.app(BookRepository.class);

    @Test
    void mapperXmlBindsTheNamedParameters() {
        books.insert(new Book("m1", "mb", "ocean blue", 2001.0));
        books.insert(new Book("m2", "mb", "ocean green", 2002.0));
        books.insert(new Book("m3", "mb", "forest", 2003.0));
        EsTestSupport.refresh("book");
        // The title "ocean" matches only m1 and m2.
        assertEquals(Arrays.asList("m1", "m2"), sortedIds(books.mybatisByAuthor("mb", "ocean", null)));
        // A blank title is expected to drop the title condition, so all three books are returned.
        assertEquals(Arrays.asList("m1", "m2", "m3"), sortedIds(books.mybatisByAuthor("mb", " ", null)));
        // The price list 2001.0 and 2003.0 selects m1 and m3, with no title set.
        assertEquals(Arrays.asList("m1", "m3"), sortedIds(books.mybatisByAuthor("mb", null, Arrays.asList(2001.0, 2003.0))));
    }
}
