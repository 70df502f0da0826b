/*
 * Implements the generic repository operations for one entity type on top of the Elasticsearch
 * high-level REST client. Writes (insert, updateById, deleteById) build a single-document request
 * from the entity's primary-id and routing fields. Each write goes through write, which either
 * queues it into the current thread's open bulk request or runs it at once with that thread's
 * refresh policy and request options. Reads by id go straight to the client. findOne, findAll and
 * findForPage turn an annotated query object into a bool query plus sorts and hand execution to
 * the shared template. The entity metadata in entityRepositoryDetail and the per-class primary-id
 * cache are shared by all of these paths.
 */
package cn.bradevik.elasticsearch.repository;

import cn.bradevik.elasticsearch.annotation.document.field.FieldMapping;
import cn.bradevik.elasticsearch.annotation.dsl.es.DslSearch;
import cn.bradevik.elasticsearch.annotation.dsl.es.DslSortOrder;
import cn.bradevik.elasticsearch.exception.GlobalSystemException;
import cn.bradevik.elasticsearch.function.DslSortOrderFunction;
import cn.bradevik.elasticsearch.model.analysis.vo.ReturnDetail;
import cn.bradevik.elasticsearch.model.page.PageRequest;
import cn.bradevik.elasticsearch.model.page.PageResponse;
import cn.bradevik.elasticsearch.scan.ElasticSearchEntityRepositoryDetail;
import cn.bradevik.elasticsearch.template.ElasticSearchRestTemplate;
import cn.bradevik.elasticsearch.thread.ThreadLocalDetail;
import cn.bradevik.elasticsearch.util.JsonConstant;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import com.alibaba.fastjson2.JSON;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.springframework.beans.BeanUtils;
import org.springframework.util.ReflectionUtils;

import static cn.bradevik.elasticsearch.constant.ElasticSearchConstant.RETURN_DETAIL_CACHE;

/**
 * 仓储基础方法的实现
 */
@SuppressWarnings("unchecked")
public class DefaultElasticSearchRepository<T> implements DefaultRepository<T> {

    private final ElasticSearchRestTemplate elasticSearchRestTemplate;

    private final ElasticSearchEntityRepositoryDetail entityRepositoryDetail;

    /**
     * Both collaborators are held for the repository's lifetime; the detail fixes the index name,
     * routing field and entity class that every request uses.
     */
    public DefaultElasticSearchRepository(ElasticSearchRestTemplate elasticSearchRestTemplate, ElasticSearchEntityRepositoryDetail entityRepositoryDetail) {
        this.elasticSearchRestTemplate = elasticSearchRestTemplate;
        this.entityRepositoryDetail = entityRepositoryDetail;
    }

    @Override
    public ElasticSearchRestTemplate elasticSearchRestTemplate() {
        return elasticSearchRestTemplate;
    }

    @Override
    public ElasticSearchEntityRepositoryDetail entityRepositoryDetail() {
        return entityRepositoryDetail;
    }

    @Override
    public boolean insert(T entity) {
        // Timestamps are set on the entity before serialization so they appear in the indexed
        // source, and the caller's object keeps the same values; create-time and update-time
        // fields both get the current time.
        setNow(entity, FieldMapping::isCreateTime);
        setNow(entity, FieldMapping::isUpdateTime);
        Field primaryIdField = primaryIdField();
        // When the primary id is null, id(...) returns null and the request carries no id, so
        // Elasticsearch generates one; a null routing value likewise leaves routing unset.
        IndexRequest indexRequest = new IndexRequest(entityRepositoryDetail.getIndexName())
                .id(id(entity))
                .routing(routing(entity))
                .source(JSON.toJSONString(entity, JsonConstant.DEFAULT_WRITE_CONTEXT), XContentType.JSON);
        // A null response means the request was queued into a bulk, so the back-fill below is
        // skipped and no generated id is available yet.
        DocWriteResponse response = write(indexRequest);
        // 没有主键时回填生成的 id
        if (response instanceof IndexResponse && Objects.nonNull(primaryIdField) && String.class.equals(primaryIdField.getType())
                && Objects.isNull(ReflectionUtils.getField(primaryIdField, entity))) {
            // Only String ids are back-filled, so a null String id becomes the generated id while
            // a null Long id stays null.
            ReflectionUtils.setField(primaryIdField, entity, response.getId());
        }
        return succeeded(response);
    }

    /**
     * selective 为 true 时只更新不为空的字段
     */
    @Override
    public boolean updateById(T entity, boolean selective) {
        // Only the update-time field is refreshed; any create-time field is sent as whatever value
        // the caller's entity holds.
        setNow(entity, FieldMapping::isUpdateTime);
        // The selective branch serializes with just the date format taken from the default write
        // context, the other with the full context, so the two can produce different JSON for the
        // same entity; the result is sent as a partial doc merged into the stored document.
        String doc = selective ? JSON.toJSONString(entity, JsonConstant.DEFAULT_WRITE_CONTEXT.getDateFormat())
                : JSON.toJSONString(entity, JsonConstant.DEFAULT_WRITE_CONTEXT);
        // Requires the entity's primary id to be set; the routing must match the one used at
        // insert for the document to be found on the same shard.
        UpdateRequest updateRequest = new UpdateRequest(entityRepositoryDetail.getIndexName(), id(entity))
                .routing(routing(entity))
                .doc(doc, XContentType.JSON);
        return succeeded(write(updateRequest));
    }

    @Override
    public boolean deleteById(String id) {
        // Passes a null routing, which leaves the delete unrouted; documents indexed with a custom
        // routing need the two-argument form.
        return deleteById(id, null);
    }

    @Override
    public boolean deleteById(String id, String routing) {
        // A missing document yields NOT_FOUND and so false; inside a bulk the call returns true
        // without knowing the outcome.
        return succeeded(write(new DeleteRequest(entityRepositoryDetail.getIndexName(), id).routing(routing)));
    }

    @Override
    public Optional<T> findById(String id) {
        return findById(id, null);
    }

    @Override
    public Optional<T> findById(String id, String routing) {
        GetRequest getRequest = new GetRequest(entityRepositoryDetail.getIndexName(), id).routing(routing);
        try {
            // Reads bypass any open bulk, so a document still queued in the current thread's bulk
            // has not been sent and is not found here.
            GetResponse getResponse = client().get(getRequest, ThreadLocalDetail.requestOptions());
            if (!getResponse.isExists()) {
                return Optional.empty();
            }
            // The document id is passed so toEntity can fill a null primary-id field from it.
            return Optional.of((T) entityRepositoryDetail.toEntity(getResponse.getSourceAsString(), getResponse.getId(), entityRepositoryDetail.getEntityClass()));
        } catch (IOException e) {
            throw new GlobalSystemException(e);
        }
    }

    @Override
    public <Q, R> Optional<R> findOne(Q query) {
        // The method name and parameter types select the matching ElasticSearchRepository method;
        // the unchecked cast relies on the template returning the shape that method declares.
        return (Optional<R>) search(query, null, "findOne", Object.class);
    }

    @Override
    public <Q, R> List<R> findAll(Q query) {
        return (List<R>) search(query, null, "findAll", Object.class);
    }

    @Override
    public <Q, R> PageResponse<R> findForPage(Q query, PageRequest pageRequest) {
        // PageRequest.class is part of the lookup so it matches the two-parameter findForPage
        // signature.
        return (PageResponse<R>) search(query, pageRequest, "findForPage", Object.class, PageRequest.class);
    }

    /**
     * 查询对象的 DslSearch 字段为查询条件, DslSortOrder 字段为排序
     */
    private Object search(Object query, PageRequest pageRequest, String methodName, Class<?>... parameterTypes) {
        // All clauses go into one bool query; with no annotated non-null fields it stays empty and
        // matches every document.
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().query(boolQueryBuilder);
        String routing = null;
        // Only fields declared on the query's own class are read, not inherited ones, and static
        // fields are skipped.
        for (Field field : query.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            ReflectionUtils.makeAccessible(field);
            Object value = ReflectionUtils.getField(field, query);
            DslSearch dslSearch = field.getAnnotation(DslSearch.class);
            // Null field values add no clause, so unset criteria simply drop out of the query.
            if (Objects.nonNull(dslSearch) && Objects.nonNull(value)) {
                // The target field is the annotation value, falling back to the Java field name
                // when blank; e.g. a field userName annotated with value "name" queries name.
                QueryBuilder queryBuilder = dslSearch.keyword().getBuilder(StringUtils.defaultIfBlank(dslSearch.value(), field.getName()), value);
                // Any search type other than SHOULD or FILTER becomes a MUST clause.
                switch (dslSearch.searchType()) {
                    case SHOULD:
                        boolQueryBuilder.should(queryBuilder);
                        break;
                    case FILTER:
                        boolQueryBuilder.filter(queryBuilder);
                        break;
                    default:
                        boolQueryBuilder.must(queryBuilder);
                }
                // If several routed fields have values, the last one read wins; the value is
                // stringified, e.g. 7 becomes "7".
                if (dslSearch.routing()) {
                    routing = String.valueOf(value);
                }
            }
            DslSortOrder dslSortOrder = field.getAnnotation(DslSortOrder.class);
            // Sorts are added even when the field value is null, and they accumulate in the order
            // getDeclaredFields returns the fields, which sets their priority.
            if (Objects.nonNull(dslSortOrder)) {
                // When function is left as the DslSortOrderFunction interface itself the fixed
                // value() is used; otherwise a new instance of the given class, which needs a
                // no-argument constructor, is created on every call and decides the order from the
                // field value.
                SortOrder sortOrder = DslSortOrderFunction.class.equals(dslSortOrder.function()) ? dslSortOrder.value()
                        : BeanUtils.instantiateClass(dslSortOrder.function()).sort(value);
                searchSourceBuilder.sort(StringUtils.defaultIfBlank(dslSortOrder.fieldName(), field.getName()), sortOrder);
            }
        }
        // The template resolves the index from the query object and the repository's search index,
        // which is the alias when one is set.
        SearchRequest searchRequest = new SearchRequest(elasticSearchRestTemplate.analysisIndex(new Object[]{query}, entityRepositoryDetail.getSearchIndex()))
                .routing(routing)
                .source(searchSourceBuilder);
        try {
            // The looked-up interface method tells the template which finder is being served;
            // NoSuchMethodException arises only if the name and parameter types here stop matching
            // ElasticSearchRepository.
            Method method = ElasticSearchRepository.class.getMethod(methodName, parameterTypes);
            return elasticSearchRestTemplate.search(entityRepositoryDetail, method, searchRequest, pageRequest);
        } catch (IOException | NoSuchMethodException e) {
            throw new GlobalSystemException(e);
        }
    }

    /**
     * 有打开的 bulk 时加入 bulk, 否则使用当前线程的刷新策略和请求配置执行
     */
    private DocWriteResponse write(DocWriteRequest<?> request) {
        // The bulk is per thread via ThreadLocalDetail; queued requests are not sent here, and the
        // null return is what succeeded reads as queued.
        Optional<BulkRequest> bulkRequest = ThreadLocalDetail.bulkRequest();
        if (bulkRequest.isPresent()) {
            bulkRequest.get().add(request);
            return null;
        }
        ((WriteRequest<?>) request).setRefreshPolicy(ThreadLocalDetail.refreshPolicy());
        RequestOptions requestOptions = ThreadLocalDetail.requestOptions();
        try {
            if (request instanceof IndexRequest) {
                return client().index((IndexRequest) request, requestOptions);
            }
            if (request instanceof UpdateRequest) {
                return client().update((UpdateRequest) request, requestOptions);
            }
            // Anything that is neither an index nor an update request is executed as a delete.
            return client().delete((DeleteRequest) request, requestOptions);
        } catch (IOException e) {
            throw new GlobalSystemException(e);
        }
    }

    /**
     * 加入 bulk 的写请求视为成功
     */
    private boolean succeeded(DocWriteResponse response) {
        // E.g. deleting a missing id returns NOT_FOUND and gives false, while CREATED, UPDATED,
        // DELETED and NOOP give true.
        return Objects.isNull(response) || !DocWriteResponse.Result.NOT_FOUND.equals(response.getResult());
    }

    private RestHighLevelClient client() {
        return elasticSearchRestTemplate.restHighLevelClient();
    }

    private Field primaryIdField() {
        // ReturnDetail is built once per entity class and cached, so repeated writes do not rescan
        // the class for its primary id.
        return RETURN_DETAIL_CACHE.computeIfAbsent(entityRepositoryDetail.getEntityClass(), ReturnDetail::new).getPrimaryIdField();
    }

    private String id(T entity) {
        // Null when the entity class has no primary-id field or that field is null.
        return fieldValue(primaryIdField(), entity);
    }

    private String routing(T entity) {
        return fieldValue(entityRepositoryDetail.getRoutingField(), entity);
    }

    private String fieldValue(Field field, T entity) {
        // A missing field or a null value gives null; other values are stringified, e.g. a Long 42
        // becomes "42".
        Object value = Objects.isNull(field) ? null : ReflectionUtils.getField(field, entity);
        return Objects.isNull(value) ? null : String.valueOf(value);
    }

    private void setNow(T entity, Predicate<FieldMapping> predicate) {
        // Checks only the entity's non-static declared fields as collected by the detail, which
        // made them accessible already.
        for (Field field : entityRepositoryDetail.getEntityFields()) {
            FieldMapping fieldMapping = field.getAnnotation(FieldMapping.class);
            if (Objects.nonNull(fieldMapping) && predicate.test(fieldMapping)) {
                // A java.util.Date field gets new Date(); a field of any other type is given a
                // LocalDateTime.
                ReflectionUtils.setField(field, entity, Date.class.equals(field.getType()) ? new Date() : LocalDateTime.now());
            }
        }
    }
}
