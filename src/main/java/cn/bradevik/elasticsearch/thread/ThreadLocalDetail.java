/*
 * Keeps one settings object per thread in a ThreadLocal, and every static reader falls back to a
 * default when the current thread has none: false for total hits, RequestOptions.DEFAULT,
 * RefreshPolicy.NONE, and empty Optionals for scroll size, keep-alive and bulk. A detail stays
 * bound to its thread until set(null) removes it, so later work on a pooled thread sees whatever
 * was last set there.
 */
package cn.bradevik.elasticsearch.thread;

import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;

/**
 * 当前线程的 ElasticSearchConfig 配置, 没有配置时使用默认值
 */
@Getter
@AllArgsConstructor
public class ThreadLocalDetail {

    private static final ThreadLocal<ThreadLocalDetail> CURRENT = new ThreadLocal<>();

    private final boolean trackTotalHits;

    private final Integer scrollSize;

    private final Long keepAlive;

    private final RequestOptions requestOptions;

    private final WriteRequest.RefreshPolicy refreshPolicy;

    /**
     * 开启事务时收集写请求的 bulk
     */
    private final BulkRequest bulkRequest;

    public static ThreadLocalDetail current() {
        return CURRENT.get();
    }

    /**
     * null 时清除当前线程的配置
     */
    public static void set(ThreadLocalDetail detail) {
        if (Objects.isNull(detail)) {
            CURRENT.remove();
        } else {
            CURRENT.set(detail);
        }
    }

    public static boolean trackTotalHits() {
        return detail().map(ThreadLocalDetail::isTrackTotalHits).orElse(false);
    }

    public static Optional<Integer> scrollSize() {
        // Optional.map turns a null field into empty, so "no detail set" and "detail with null
        // scroll size" look the same to callers.
        return detail().map(ThreadLocalDetail::getScrollSize);
    }

    public static Optional<Long> keepAlive() {
        return detail().map(ThreadLocalDetail::getKeepAlive);
    }

    public static RequestOptions requestOptions() {
        return detail().map(ThreadLocalDetail::getRequestOptions).orElse(RequestOptions.DEFAULT);
    }

    public static WriteRequest.RefreshPolicy refreshPolicy() {
        return detail().map(ThreadLocalDetail::getRefreshPolicy).orElse(WriteRequest.RefreshPolicy.NONE);
    }

    /**
     * 当前打开的 bulk, 没有时为 empty
     */
    public static Optional<BulkRequest> bulkRequest() {
        return detail().map(ThreadLocalDetail::getBulkRequest);
    }

    /**
     * Each static reader goes through here, so a missing detail becomes an empty Optional rather
     * than a NullPointerException.
     */
    private static Optional<ThreadLocalDetail> detail() {
        return Optional.ofNullable(CURRENT.get());
    }
}
