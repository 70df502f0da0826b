/*
 * Default methods that run Elasticsearch searches through restHighLevelClient(), reading
 * per-thread settings (total-hit tracking, scroll size, keep-alive, request options) from
 * ThreadLocalDetail. The top-level search uses paged retrieval when a PageRequest is given and
 * otherwise fetches everything. In both cases hits go to a consumer that collects them, and the
 * entity detail then turns them into the return value. Unpaged fetching uses a count to choose
 * between one request, several from-offset batches, or a scroll. Paged fetching chooses between
 * from, searchAfter and rewriting the query with skip ranges. The analysisIndex overloads resolve
 * index names from DslIndex annotations; the method-based overload caches its result.
 */
package cn.bradevik.elasticsearch.template;

import cn.bradevik.elasticsearch.annotation.dsl.DslIndex;
import cn.bradevik.elasticsearch.exception.GlobalSystemException;
import cn.bradevik.elasticsearch.model.page.PageRequest;
import cn.bradevik.elasticsearch.scan.ElasticSearchEntityRepositoryDetail;
import cn.bradevik.elasticsearch.thread.ThreadLocalDetail;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.client.core.CountResponse;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

import static cn.bradevik.elasticsearch.constant.ElasticSearchConstant.DEFAULT_LOOP_PAGE_NUM;
import static cn.bradevik.elasticsearch.constant.ElasticSearchConstant.MAX_DOC_SIZE;
import static cn.bradevik.elasticsearch.constant.ElasticSearchConstant.METHOD_INDEX_CACHE;
import static cn.bradevik.elasticsearch.constant.ElasticSearchConstant.REPOSITORY_DETAIL_CACHE;
import static cn.bradevik.elasticsearch.constant.ElasticSearchConstant.THRESHOLD_DOC_SIZE;

/**
 * 定义执行接口
 *
 */
public interface ElasticSearchTemplateApi extends Template {

    Logger log = LoggerFactory.getLogger(ElasticSearchTemplateApi.class);

    /**
     * Entry point for a search. A non-null pageRequest selects searchWithPage, otherwise the
     * unpaged search runs. Either way hits accumulate in one list through the consumer, and the
     * entity detail converts the final response plus that list into the result.
     */
    default Object search(ElasticSearchEntityRepositoryDetail entityRepositoryDetail,
                          Method method,
                          SearchRequest searchRequest,
                          PageRequest pageRequest) throws IOException {
        List<SearchHit> searchHits = new ArrayList<>();
        if (Objects.nonNull(pageRequest)) {
            SearchResponse searchResponse = searchWithPage(searchRequest, pageRequest,
                    (hs) -> searchHits.addAll(Arrays.asList(hs)));
            // The request's skipTotal is handed to the response analysis here; the unpaged call
            // below passes 0 instead.
            return entityRepositoryDetail.analysisSearchResponse(searchResponse, searchHits, method, pageRequest.getSkipTotal());
        }
        SearchResponse searchResponse = search(searchRequest,
                (hs) -> searchHits.addAll(Arrays.asList(hs)));
        return entityRepositoryDetail.analysisSearchResponse(searchResponse, searchHits, method, 0);
    }


    /**
     * 如果命中的数据大于最大文档数 系统会采用滚动查询
     *
     * @param searchRequest
     * @param consumer
     */
    default SearchResponse search(SearchRequest searchRequest, Consumer<SearchHit[]> consumer) throws IOException {
        // 从threadLocal获取是否追踪记录总数
        boolean trackTotalHits = ThreadLocalDetail.trackTotalHits();
        // 总条数
        long totalNum = MAX_DOC_SIZE;
        // Without tracking, totalNum stays at MAX_DOC_SIZE and no count request is sent, so the
        // request size is capped at that constant.
        if (trackTotalHits) {
            // 获取精确的命中数据
            CountRequest countRequest = new CountRequest(searchRequest.indices(), searchRequest.source())
                    .routing(searchRequest.routing());
            // The count reuses the search's indices, source and routing, so it counts with the
            // same query the search will run.
            totalNum = count(countRequest);
            // 超过最大文档数切换到滚动查询
            if (totalNum > MAX_DOC_SIZE) {
                // 获取滚动查询的大小
                Integer scrollSize = ThreadLocalDetail.scrollSize().orElse(THRESHOLD_DOC_SIZE);
                // The scroll batch size comes from the thread setting or falls back to
                // THRESHOLD_DOC_SIZE. Calling searchWithScroll with runNum -1 and no scroll id
                // opens a new scroll and reads until a batch comes back empty.
                searchRequest.source().size(scrollSize);
                return searchWithScroll(searchRequest, consumer, -1, null);
            }
        }
        SearchResponse searchResponse = null;
        // Asks for every counted hit in one request; the branch below replaces this with
        // batch-sized pages when the total is large.
        searchRequest.source().size((int) totalNum);
        // 当总条数大于阈值的2倍 将分批获取并合并最终的结果
        if (totalNum > THRESHOLD_DOC_SIZE * 2) {
            // 设置结果的大小
            searchRequest.source().size(THRESHOLD_DOC_SIZE);
            // 轮询的次数
            long loopNum = totalNum % THRESHOLD_DOC_SIZE == 0 ? DEFAULT_LOOP_PAGE_NUM : ((totalNum / THRESHOLD_DOC_SIZE) + 1);
            // When the division leaves a remainder, loopNum is the rounded-up quotient. For
            // example, a threshold of 1000 and totalNum 2500 give 2 + 1 = 3 rounds, at from 0,
            // 1000 and 2000. An exact multiple takes DEFAULT_LOOP_PAGE_NUM instead.
            for (int i = 0; i < loopNum; i++) {
                // The offset advances by one batch per round.
                searchRequest.source().from(i * THRESHOLD_DOC_SIZE);
                log.debug("GET {}/_search?routing={} {}", String.join(",", searchRequest.indices()), searchRequest.routing(), searchRequest.source());
                // Every round reuses the same SearchRequest object, so only from differs between
                // requests; searchResponse ends up holding the last round's response.
                searchResponse = this.restHighLevelClient().search(searchRequest, ThreadLocalDetail.requestOptions());
                SearchHit[] hits = searchResponse.getHits().getHits();
                // 判断是否为空
                if (!Objects.nonNull(hits) || hits.length <= 0) {
                    // An empty batch means the results ran out before loopNum rounds.
                    break;
                }
                // 把数据放入集合
                consumer.accept(hits);
                // 判断是否需要继续请求es获取结果
                if (hits.length < THRESHOLD_DOC_SIZE) {
                    // A short batch is the last one, so no further request is sent.
                    break;
                }
            }
            // Only the final batch's response is returned; earlier hits reach the caller solely
            // through the consumer.
            return searchResponse;
        }
        log.debug("GET {}/_search?routing={} {}", String.join(",", searchRequest.indices()), searchRequest.routing(), searchRequest.source());
        searchResponse = this.restHighLevelClient().search(searchRequest, ThreadLocalDetail.requestOptions());
        SearchHit[] hits = searchResponse.getHits().getHits();
        // The consumer is skipped for an empty result, so on this path it never receives an empty
        // array.
        if (Objects.nonNull(hits) && hits.length > 0) {
            consumer.accept(hits);
        }
        return searchResponse;
    }

    /**
     * 基于分页的查询
     *
     * @param searchRequest
     * @param pageRequest
     * @param consumer
     * @return
     */
    default SearchResponse searchWithPage(SearchRequest searchRequest,
                                          PageRequest pageRequest,
                                          Consumer<SearchHit[]> consumer) {
        try {
            // Both values are unboxed in the int arithmetic below, so neither may be null.
            Integer size = pageRequest.getSize();
            Integer from = pageRequest.getFrom();
            SearchSourceBuilder searchSourceBuilder = searchRequest.source();
            searchSourceBuilder.size(size);
            // 检测是否输入 searchAfter参数
            int endDbIndex = from + size;
            // Pages that end within MAX_DOC_SIZE use a plain from offset. Deeper pages need
            // searchAfter or skip ranges, and searchAfter takes precedence when both are set.
            if (endDbIndex > MAX_DOC_SIZE) {
                if (ObjectUtils.isNotEmpty(pageRequest.getSearchAfter())) {
                    // With searchAfter, no from is applied to the source, so the page position
                    // comes only from the given sort values.
                    searchSourceBuilder.searchAfter(pageRequest.getSearchAfter());
                } else if (ObjectUtils.isNotEmpty(pageRequest.getSkipPage())) {
                    // The offset becomes relative to the skipped region. For example, from 10500
                    // with skipTotal 10000 becomes 500, which passes the check below as long as
                    // 500 + size stays within MAX_DOC_SIZE.
                    from = from - pageRequest.getSkipTotal();
                    if (from + size > MAX_DOC_SIZE) {
                        // The maximum page is (skipTotal + MAX_DOC_SIZE) / size rounded down.
                        // With skipTotal 10000, MAX_DOC_SIZE 10000 and size 30, 20000 / 30 gives
                        // 666.
                        int dbMaxIndex = pageRequest.getSkipTotal() + MAX_DOC_SIZE;
                        // 最大合法的页数
                        int maxPageNumber = dbMaxIndex / size;
                        throw new GlobalSystemException("超过最大查询上限,最多跳转到{}页", maxPageNumber);
                    }
                    // All skip ranges must hold together.
                    BoolQueryBuilder skipPageQueryBuilder = QueryBuilders.boolQuery();
                    pageRequest.getSkipPage().forEach(skipPage -> {
                        skipPageQueryBuilder.must(skipPage.rangeQuery());
                    });
                    BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
                    // The original query stays as a must clause beside the skip ranges, so the
                    // skip can only narrow the result.
                    boolQueryBuilder.must(searchSourceBuilder.query()).must(skipPageQueryBuilder);
                    searchSourceBuilder.query(boolQueryBuilder);
                    // from here is the reduced offset computed above.
                    searchSourceBuilder.from(from);
                } else {
                    // Deep paging with neither searchAfter nor skipPage is rejected before any
                    // request is sent.
                    throw new GlobalSystemException("超出最大查询数据限制,必须设置searchAfter 或者 skipPage参数");
                }
            } else {
                searchSourceBuilder.from(from);
            }
            // An ascending _id sort is added only when the caller gave no sort. This gives pages a
            // fixed order and produces sort values that a later searchAfter request can use.
            if (CollectionUtils.isEmpty(searchSourceBuilder.sorts())) {
                searchSourceBuilder.sort("_id", SortOrder.ASC);
            }
            // 从threadLocal获取是否追踪记录总数
            boolean trackTotalHits = ThreadLocalDetail.trackTotalHits();
            // Total-hit tracking is switched on only when the thread asks for it; otherwise the
            // source's own setting is left as it is.
            if (trackTotalHits) {
                searchSourceBuilder.trackTotalHits(Boolean.TRUE);
            }
            log.debug("GET {}/_search?routing={} {}", String.join(",", searchRequest.indices()), searchRequest.routing(), searchSourceBuilder);
            SearchResponse searchResponse = this.restHighLevelClient().search(searchRequest, ThreadLocalDetail.requestOptions());
            // Unlike the unpaged search, this passes the hit array to the consumer even when it is
            // empty.
            consumer.accept(searchResponse.getHits().getHits());
            return searchResponse;
        } catch (IOException e) {
            // An IOException from the client is rethrown unchecked. The GlobalSystemException
            // thrown above for invalid paging is not caught here, so it propagates as is.
            throw new GlobalSystemException(e);
        }
    }


    /**
     * 当searchRequest 中的参数不为空 runNum为-1 scrollId为空字符
     * runNum为大于等于0的正整数 且 scrollId不为空字符
     *
     * @param searchRequest
     * @param consumer
     * @param runNum
     * @param scrollId
     */
    default SearchResponse searchWithScroll(SearchRequest searchRequest, Consumer<SearchHit[]> consumer, int runNum, String scrollId) {
        SearchResponse searchResponse = null;
        try {
            // Keep-alive defaults to 5000 ms and is sent with the opening search and with each
            // continuation below.
            Long keepAlive = ThreadLocalDetail.keepAlive().orElse(5000L);
            TimeValue timeValue = TimeValue.timeValueMillis(keepAlive);
            // Created up front so the same request object can be reused for every continuation in
            // the loop.
            SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollId);
            // A blank scrollId opens a new scroll with the original request; otherwise reading
            // continues from the given id.
            if (StringUtils.isBlank(scrollId)) {
                searchRequest.scroll(timeValue);
                log.debug("GET {}/_search?scroll={}&routing={} {}", String.join(",", searchRequest.indices()), timeValue, searchRequest.routing(), searchRequest.source());
                searchResponse = restHighLevelClient().search(searchRequest, ThreadLocalDetail.requestOptions());
            } else {
                log.debug("POST _search/scroll {\"scroll\":\"{}\",\"scroll_id\":\"{}\",\"routing\":\"{}\"}", timeValue, scrollRequest.scrollId(), searchRequest.routing());
                searchResponse = restHighLevelClient().scroll(scrollRequest, ThreadLocalDetail.requestOptions());
            }
            SearchHit[] hits = searchResponse.getHits().getHits();
            // num counts consumed batches, and the check num++ == runNum stops after runNum
            // batches. For example, runNum 2 consumes batches 1 and 2. A runNum of -1 or 0 never
            // matches, so reading continues until a batch is empty.
            int num = 1;
            while (hits != null && hits.length > 0) {
                // 执行对应的业务
                consumer.accept(hits);
                // 读取下次循环的scrollId
                if (Objects.isNull(searchResponse.getScrollId()) || num++ == runNum) {
                    // Also stops when the response carries no scroll id, because there is nothing
                    // to continue from.
                    break;
                }
                // Each continuation uses the scroll id from the latest response.
                scrollRequest.scrollId(searchResponse.getScrollId()).scroll(timeValue);
                searchResponse = this.restHighLevelClient().scroll(scrollRequest, ThreadLocalDetail.requestOptions());
                hits = searchResponse.getHits().getHits();
            }
        } catch (Exception e) {
            // Any failure, including one thrown by the consumer, is wrapped in
            // GlobalSystemException after the finally block runs.
            throw new GlobalSystemException(e);
        } finally {
            // 清空滚动记录
            if (Objects.nonNull(searchResponse)) {
                // Clears the last scroll id seen, so a scroll that fails or is stopped by runNum
                // still releases its server context. Routing is passed only for logging.
                clearScroll(searchResponse.getScrollId(), searchRequest.routing());
            }
        }
        // Returns the last response, whose hits are those of the final, possibly empty, batch.
        return searchResponse;
    }


    default void clearScroll(String scrollId, String routing) {
        // A blank id means there is no scroll to clear, so no request is sent.
        if (StringUtils.isNotBlank(scrollId)) {
            // 清空滚动记录
            ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
            clearScrollRequest.addScrollId(scrollId);
            try {
                this.restHighLevelClient().clearScroll(clearScrollRequest, ThreadLocalDetail.requestOptions());
                log.debug("DELETE _search/scroll {\"scroll_id\":\"{}\",\"routing\":\"{}\"}", scrollId, routing);
            } catch (IOException e) {
                // A failed clear is logged rather than thrown, so it cannot replace the outcome of
                // the search that called it.
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * 获取命中总数
     */
    default long count(CountRequest countRequest) {
        try {
            log.debug("GET {}/_search?routing={} {}", String.join(",", countRequest.indices()), countRequest.routing(), countRequest.source());
            // Returns the count from the count API; the debug line logs the request in _search
            // form.
            CountResponse countResponse = restHighLevelClient().count(countRequest, ThreadLocalDetail.requestOptions());
            return countResponse.getCount();
        } catch (IOException e) {
            throw new GlobalSystemException(e);
        }
    }


    /**
     * 解析indices信息
     */
    default String[] analysisIndex(Method method, Object[] args, String index) {
        // Results are cached per Method, so the index argument only matters on the first call for
        // that method. Later calls return the cached array whatever index is passed.
        if (METHOD_INDEX_CACHE.containsKey(method)) {
            return METHOD_INDEX_CACHE.get(method);
        }
        // Checked again under the cache's monitor so that only one thread builds the entry; the
        // second containsKey sees a value stored while this thread waited.
        synchronized (METHOD_INDEX_CACHE) {
            if (METHOD_INDEX_CACHE.containsKey(method)) {
                return METHOD_INDEX_CACHE.get(method);
            }
            // args must be non-null because its length sizes the list; nothing else in this
            // overload reads args.
            List<String> indices = new ArrayList<>(args.length + 1);
            // 获取方法上面的注解
            if (Objects.nonNull(method)) {
                DslIndex dslIndex = method.getAnnotation(DslIndex.class);
                if (Objects.nonNull(dslIndex)) {
                    analysisIndex(dslIndex, indices);
                }
            }
            // Falls back to the given index when the method has no DslIndex or all its classes are
            // Void.
            if (CollectionUtils.isEmpty(indices)) {
                indices.add(index);
            }
            // Duplicates are removed in first-seen order; for example, [a, b, a] is stored as [a,
            // b].
            METHOD_INDEX_CACHE.put(method, indices.stream()
                    .distinct().toArray(String[]::new));
        }
        return METHOD_INDEX_CACHE.get(method);
    }

    /**
     * Each listed class maps to the search index of its registered repository detail. Void.class
     * entries are skipped, and a class with no registered detail throws GlobalSystemException.
     */
    default void analysisIndex(DslIndex dslIndex, List<String> indices) {
        Class<?>[] value = dslIndex.value();
        for (Class<?> indexClass : value) {
            if (!indexClass.equals(Void.class)) {
                if (!REPOSITORY_DETAIL_CACHE.containsKey(indexClass)) {
                    throw new GlobalSystemException("根据{},未获取到对应的索引", indexClass.getName());
                }
                indices.add(REPOSITORY_DETAIL_CACHE.get(indexClass).getSearchIndex());
            }
        }
    }

    /**
     * Uncached variant that checks each argument's class for DslIndex. A null args array, or no
     * annotated argument, returns index unchanged. Otherwise the collected indices are
     * deduplicated and returned, and index is ignored.
     */
    default String[] analysisIndex(Object[] args, String... index) {
        if (Objects.isNull(args)) {
            return index;
        }
        List<String> indices = new ArrayList<>(args.length);
        for (Object arg : args) {
            // Each element must be non-null, since its class is read.
            DslIndex dslIndex = arg.getClass().getAnnotation(DslIndex.class);
            if (Objects.nonNull(dslIndex)) {
                analysisIndex(dslIndex, indices);
            }
        }
        if (CollectionUtils.isEmpty(indices)) {
            return index;
        }
        return indices.stream()
                .distinct().toArray(String[]::new);
    }


}
