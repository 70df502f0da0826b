/*
 * Tests how @ElasticSearchConfig settings on BookService and BookRepository take effect: an
 * immediate refresh on single saves, rollback of a transactional batch, named request options, and
 * scrolling when tracked totals pass the search window. Every test writes to the "book" index of
 * the one node shared by the JVM, so each query filters on its own author value ("config", "tx",
 * "scroll") to stay clear of other tests' documents.
 */
package cn.bradevik.test;

import cn.bradevik.elasticsearch.exception.GlobalSystemException;
import cn.bradevik.elasticsearch.thread.ThreadLocalDetail;
import cn.bradevik.test.app.Book;
import cn.bradevik.test.app.BookQuery;
import cn.bradevik.test.app.BookRepository;
import cn.bradevik.test.app.BookService;

import java.util.Arrays;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ElasticSearchConfigTest {

    private final BookService service = EsTestSupport.app(BookService.class);

    private final BookRepository books = EsTestSupport.app(BookRepository.class);

    @Test
    void refreshPolicyAndBulkTransaction() {
        // save carries RefreshPolicy.IMMEDIATE, so the count right after it sees the document
        // without calling EsTestSupport.refresh.
        service.save(new Book("c1", "config", "t", 1.0));
        assertEquals(1, books.findAll(new BookQuery().setAuthor("config")).size());

        // fail=true throws IllegalStateException, which matches rollbackFor, so both inserts are
        // expected to be undone.
        assertThrows(IllegalStateException.class, () -> service.saveAll(Arrays.asList(new Book("x1", "tx", "t", 1.0), new Book("x2", "tx", "t", 2.0)), true));
        // saveAll sets no refresh policy, so a refresh is needed here; without it, a zero count
        // could come from writes that are not yet visible rather than from the rollback.
        EsTestSupport.refresh("book");
        assertEquals(0, books.findAll(new BookQuery().setAuthor("tx")).size());
        // The same ids run again with fail=false, and this time both documents stay.
        service.saveAll(Arrays.asList(new Book("x1", "tx", "t", 1.0), new Book("x2", "tx", "t", 2.0)), false);
        EsTestSupport.refresh("book");
        assertEquals(2, books.findAll(new BookQuery().setAuthor("tx")).size());
        // Per-thread state is expected to be cleared after both the rollback path and the commit
        // path.
        assertNull(ThreadLocalDetail.current());
    }

    @Test
    void requestOptionsAreLookedUpByName() {
        // "slow" names the PaodingRequestOptions bean in AppConfig, whose only header X-Opaque-Id
        // carries "slow".
        assertEquals("slow", service.slowOptions().getHeaders().get(0).getValue());
        // No options are registered as "missing", so the lookup fails.
        assertThrows(GlobalSystemException.class, service::missingOptions);
        // Outside an annotated call the options fall back to DEFAULT, even after the failed
        // lookup.
        assertEquals(RequestOptions.DEFAULT, ThreadLocalDetail.requestOptions());
    }

    @Test
    void trackedTotalsPastTheWindowAreScrolled() throws Exception {
        BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        // 10001 documents is one past Elasticsearch's default result window of 10000.
        for (int i = 0; i < 10001; i++) {
            bulk.add(new IndexRequest("book").id("scroll" + i).source("{\"author\":\"scroll\",\"price\":0}", XContentType.JSON));
        }
        try (RestHighLevelClient client = EsTestSupport.client()) {
            client.bulk(bulk, RequestOptions.DEFAULT);
        }
        // findByAuthor tracks totals and scrolls in pages of 4000 (4000 + 4000 + 2001), so it
        // returns every hit.
        assertEquals(10001, books.findByAuthor("scroll").size());
        // findAll has no such config and stops at the 10000 window.
        assertEquals(10000, books.findAll(new BookQuery().setAuthor("scroll")).size());
    }
}
