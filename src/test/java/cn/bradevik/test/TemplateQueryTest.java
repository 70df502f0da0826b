/*
 * Runs BookRepository's @Dynamic and @DslWithSql templates against four books inserted once before
 * all tests. t1, t2 and t4 sit on TEMPLATE_SHELF and t3 on "other"; t4's author holds quotes and a
 * backslash so that escaping into JSON is exercised.
 */
package cn.bradevik.test;

import cn.bradevik.elasticsearch.exception.GlobalSystemException;
import cn.bradevik.elasticsearch.model.page.PageRequest;
import cn.bradevik.elasticsearch.model.page.PageResponse;
import cn.bradevik.test.app.Book;
import cn.bradevik.test.app.BookRepository;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static cn.bradevik.test.EsTestSupport.ids;
import static cn.bradevik.test.EsTestSupport.sortedIds;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TemplateQueryTest {

    private static final BookRepository books = EsTestSupport.app(BookRepository.class);

    @BeforeAll
    static void books() {
        books.insert(new Book("t1", "tpl", "red", 5.0, BookRepository.TEMPLATE_SHELF, null, null));
        books.insert(new Book("t2", "tpl", "violet", 15.0, BookRepository.TEMPLATE_SHELF, null, null));
        books.insert(new Book("t3", "tpl", "blue", 25.0, "other", null, null));
        // The quotes and backslash must be escaped when substituted inside the JSON template, or
        // the DSL would not parse.
        books.insert(new Book("t4", "tpl \"quoted\" \\ slash", "grey", 5.0, BookRepository.TEMPLATE_SHELF, null, null));
        EsTestSupport.refresh("book");
    }

    @Test
    void dynamicDslWithConstantAndCollection() {
        // The "tpl" author on the constant shelf with prices among 5, 15 and 25 excludes t3 (other
        // shelf); the descending price sort gives t2 (15) before t1 (5).
        assertEquals(Arrays.asList("t2", "t1"), ids(books.dslByAuthor("tpl", Arrays.asList(5.0, 15.0, 25.0))));
        assertEquals(Arrays.asList("t4"), ids(books.dslByAuthor("tpl \"quoted\" \\ slash", Arrays.asList(5.0))));
        // A blank author is rejected, and the message names the parameter.
        assertEquals(":author value is empty",
                assertThrows(GlobalSystemException.class, () -> books.dslByAuthor(" ", Arrays.asList(5.0))).getMessage());
    }

    @Test
    void sqlTemplatesLeaveOutConditionsWithoutValues() {
        // With min 10 the condition is price >= 10, which gives t2 (15) and t3 (25); this template
        // has no shelf term, so t3 counts. The null title drops its condition.
        assertEquals(Arrays.asList("t2", "t3"), sortedIds(books.dynamicSql("tpl", 10.0, null)));
        assertEquals(Arrays.asList("t1", "t2", "t3"), sortedIds(books.dynamicSql("tpl", null, null)));
        // Min 100 matches nothing, but the title condition is joined with " or ", so "vio%" still
        // brings in t2.
        assertEquals(Arrays.asList("t2"), sortedIds(books.dynamicSql("tpl", 100.0, "vio%")));
        // Author "tpl" with price > 10 gives t2 and t3; the null shelf drops its condition. Page 1
        // of size 10 holds both.
        PageResponse<Book> page = books.sqlSearch("tpl", 10.0, null, new PageRequest(1, 10));
        assertEquals(2, page.getTotal());
        assertEquals(Arrays.asList("t2", "t3"), ids(page.getData()));
    }
}
