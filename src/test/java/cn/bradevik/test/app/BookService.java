/*
 * Service whose methods carry @ElasticSearchConfig so tests can see per-call settings: refresh
 * policy, transactional rollback and named request options. Each method only delegates or reads
 * ThreadLocalDetail; the behaviour comes from the config applied when the method is called on the
 * context bean.
 */
package cn.bradevik.test.app;

import cn.bradevik.elasticsearch.annotation.ElasticSearchConfig;
import cn.bradevik.elasticsearch.thread.ThreadLocalDetail;

import java.util.List;

import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;

public class BookService {

    private final BookRepository bookRepository;

    public BookService(BookRepository bookRepository) {
        this.bookRepository = bookRepository;
    }

    @ElasticSearchConfig(refreshPolicy = WriteRequest.RefreshPolicy.IMMEDIATE)
    public void save(Book book) {
        bookRepository.insert(book);
    }

    @ElasticSearchConfig(openTransactional = true, rollbackFor = IllegalStateException.class)
    public void saveAll(List<Book> books, boolean fail) {
        // Every insert runs before the check, so with fail=true both documents are written and
        // then rolled back.
        books.forEach(bookRepository::insert);
        if (fail) {
            throw new IllegalStateException("rollback");
        }
    }

    @ElasticSearchConfig(requestOptions = "slow")
    public RequestOptions slowOptions() {
        // Returns the options active during this call.
        return ThreadLocalDetail.requestOptions();
    }

    @ElasticSearchConfig(requestOptions = "missing")
    public void missingOptions() {
    }
}
