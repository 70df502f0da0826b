/*
 * Base implementation of the template: it wraps one RestHighLevelClient for index administration
 * and a lazily built bulk processor. It also runs repository methods whose query text comes from a
 * dynamic string, SQL, or a MyBatis mapped statement. Each of those paths produces a
 * SearchSourceBuilder and funnels into searchWithArgs, which fixes the index, routing and optional
 * PageRequest and then calls search. Client calls use the calling thread's request options from
 * ThreadLocalDetail, and IOExceptions are rethrown as GlobalSystemException.
 */
package cn.bradevik.elasticsearch.template;

import cn.bradevik.elasticsearch.annotation.dsl.mybatis.DslWithMybatis;
import cn.bradevik.elasticsearch.constant.enumeration.DyanmicType;
import cn.bradevik.elasticsearch.dynamic.DynamicAnalysis;
import cn.bradevik.elasticsearch.dynamic.DynamicExecuteResult;
import cn.bradevik.elasticsearch.dynamic.sql.es.SqlToElasticSearchDsl;
import cn.bradevik.elasticsearch.exception.GlobalSystemException;
import cn.bradevik.elasticsearch.model.page.PageRequest;
import cn.bradevik.elasticsearch.mybatis.ElasticSearchWithMybatisXmlConfig;
import cn.bradevik.elasticsearch.scan.ElasticSearchEntityRepositoryDetail;
import cn.bradevik.elasticsearch.thread.ThreadLocalDetail;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.reflection.MetaObject;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.DeprecationHandler;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.search.SearchModule;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * 模板的实现: 索引操作以及仓储方法的执行
 */
@Slf4j
public abstract class AbstractElasticSearchRestTemplate implements ElasticSearchTemplateApi, TemplateJpaApi, TemplateIngestApi {

    private final RestHighLevelClient restHighLevelClient;

    /**
     * One DynamicAnalysis is shared by all repository calls made through this template.
     */
    private final DynamicAnalysis dynamicAnalysis = new DynamicAnalysis();

    /**
     * Built on the first parse and reused afterwards.
     */
    private NamedXContentRegistry namedXContentRegistry;

    private BulkProcessor bulkProcessor;

    protected AbstractElasticSearchRestTemplate(RestHighLevelClient restHighLevelClient) {
        this.restHighLevelClient = restHighLevelClient;
    }

    @Override
    public RestHighLevelClient restHighLevelClient() {
        return restHighLevelClient;
    }

    @Override
    public synchronized BulkProcessor getBulkProcessor() {
        // synchronized ensures only one processor is built even when several threads ask for it
        // first at once.
        if (Objects.isNull(bulkProcessor)) {
            // 并发数为 0, flush 时同步执行
            bulkProcessor = BulkProcessor.builder((request, listener) -> restHighLevelClient.bulkAsync(request, ThreadLocalDetail.requestOptions(), listener),
                    new BulkProcessor.Listener() {
                        @Override
                        public void beforeBulk(long executionId, BulkRequest request) {
                            log.debug("bulk {} actions:{}", executionId, request.numberOfActions());
                        }

                        @Override
                        public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
                            // Partial failures are only logged; per-item results are not reported
                            // back to callers.
                            if (response.hasFailures()) {
                                log.error("bulk {} failures:{}", executionId, response.buildFailureMessage());
                            }
                        }

                        @Override
                        public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
                            // Whole-request failures are also only logged.
                            log.error("bulk {} failed", executionId, failure);
                        }
                    }).setConcurrentRequests(0).build();
        }
        return bulkProcessor;
    }

    public boolean exists(GetIndexRequest getIndexRequest) {
        try {
            return restHighLevelClient.indices().exists(getIndexRequest, ThreadLocalDetail.requestOptions());
        } catch (IOException e) {
            throw new GlobalSystemException(e);
        }
    }

    /**
     * settings 为索引设置的 json, 可以为空
     */
    public void createIndexMapping(String index, XContentBuilder mapping, String settings) {
        // The mapping is required, e.g. from getMapping; settings are applied only when non-blank,
        // so a null or blank string creates the index with cluster defaults.
        CreateIndexRequest createIndexRequest = new CreateIndexRequest(index).mapping(mapping);
        if (StringUtils.isNotBlank(settings)) {
            createIndexRequest.settings(settings, XContentType.JSON);
        }
        try {
            log.debug("PUT {}", index);
            restHighLevelClient.indices().create(createIndexRequest, ThreadLocalDetail.requestOptions());
        } catch (IOException e) {
            throw new GlobalSystemException(e);
        }
    }

    public void indexSetAlias(String index, String alias) {
        // A blank alias does nothing, matching entities whose alias is empty.
        if (StringUtils.isBlank(alias)) {
            return;
        }
        // Only adds the alias and removes it from no other index, so moving an alias needs a
        // separate remove action.
        IndicesAliasesRequest request = new IndicesAliasesRequest()
                .addAliasAction(IndicesAliasesRequest.AliasActions.add().index(index).alias(alias));
        try {
            restHighLevelClient.indices().updateAliases(request, ThreadLocalDetail.requestOptions());
        } catch (IOException e) {
            throw new GlobalSystemException(e);
        }
    }

    public Object runDynamicStr(ElasticSearchEntityRepositoryDetail entityRepositoryDetail, Method method, Object[] args, String routing, String index) {
        // The parsed template is executed with the call's arguments, and its result type decides
        // whether the text is SQL or DSL JSON.
        DynamicExecuteResult result = dynamicAnalysis.analysis(entityRepositoryDetail.getElasticSearchRepositoryClass(), method).execute(args);
        if (Objects.equals(result.getType(), DyanmicType.SQL)) {
            return searchWithSql(entityRepositoryDetail, method, args, routing, result.getStrResult());
        }
        // DSL output uses the method's routing and given index, whereas the SQL branch takes the
        // index from the SQL's from clause instead.
        return searchWithArgs(entityRepositoryDetail, method, args, parse(result.getStrResult()), routing, index);
    }

    public Object runWithSql(ElasticSearchEntityRepositoryDetail entityRepositoryDetail, Method method, Object[] args, String routing, String index) {
        // Always treated as SQL, whatever type the result reports.
        DynamicExecuteResult result = dynamicAnalysis.analysisWithSql(entityRepositoryDetail.getElasticSearchRepositoryClass(), method).execute(args);
        return searchWithSql(entityRepositoryDetail, method, args, routing, result.getStrResult());
    }

    public Object runIbatis(ElasticSearchEntityRepositoryDetail entityRepositoryDetail,
                            Method method,
                            Object[] args,
                            Map<String, Object> params,
                            String routing,
                            DslWithMybatis dslWithMybatis,
                            ElasticSearchWithMybatisXmlConfig elasticSearchWithMybatisXmlConfig,
                            String index) {
        // The statement id is namespace plus "." plus id, e.g. UserMapper and findByName give
        // UserMapper.findByName, rendered against the params map.
        BoundSql boundSql = elasticSearchWithMybatisXmlConfig
                .getMappedStatement(dslWithMybatis.nameSpace() + "." + dslWithMybatis.id())
                .getBoundSql(params);
        // MetaObject resolves nested property paths in params, e.g. user.name.
        MetaObject metaObject = elasticSearchWithMybatisXmlConfig.newMetaObject(params);
        // 按照 ? 的顺序取出参数的值
        List<Object> values = boundSql.getParameterMappings().stream()
                .map(ParameterMapping::getProperty)
                .map(property -> boundSql.hasAdditionalParameter(property) ? boundSql.getAdditionalParameter(property) : metaObject.getValue(property))
                .collect(Collectors.toList());
        // Additional parameters, such as those bound by foreach, take precedence over params; the
        // SQL text with its placeholders and the ordered values go into DynamicExecuteResult,
        // whose string result is parsed as DSL JSON.
        String dsl = new DynamicExecuteResult(DyanmicType.DSL, new StringBuilder(boundSql.getSql()), values).getStrResult();
        return searchWithArgs(entityRepositoryDetail, method, args, parse(dsl), routing, index);
    }

    /**
     * sql 转为检索, 索引为 from 的名称
     */
    private Object searchWithSql(ElasticSearchEntityRepositoryDetail entityRepositoryDetail, Method method, Object[] args, String routing, String sql) {
        // Only the first index of the converted request is used.
        SearchRequest searchRequest = SqlToElasticSearchDsl.toSearchRequest(sql);
        return searchWithArgs(entityRepositoryDetail, method, args, searchRequest.source(), routing, searchRequest.indices()[0]);
    }

    /**
     * 使用方法的索引, 路由和第一个 PageRequest 参数检索
     */
    private Object searchWithArgs(ElasticSearchEntityRepositoryDetail entityRepositoryDetail, Method method, Object[] args,
                                  SearchSourceBuilder searchSourceBuilder, String routing, String index) {
        // analysisIndex resolves the final index from the method, its arguments and the given
        // default.
        SearchRequest searchRequest = new SearchRequest(analysisIndex(method, args, index))
                .routing(routing)
                .source(searchSourceBuilder);
        // Only the first PageRequest argument counts; without one pageRequest is null.
        PageRequest pageRequest = Arrays.stream(args)
                .filter(arg -> arg instanceof PageRequest)
                .map(arg -> (PageRequest) arg)
                .findFirst().orElse(null);
        try {
            return search(entityRepositoryDetail, method, searchRequest, pageRequest);
        } catch (IOException e) {
            throw new GlobalSystemException(e);
        }
    }

    /**
     * dsl 字符串转为 SearchSourceBuilder
     */
    private SearchSourceBuilder parse(String dsl) {
        if (Objects.isNull(namedXContentRegistry)) {
            // SearchModule supplies the named parsers that query and aggregation JSON needs; the
            // registry is kept for later parses.
            namedXContentRegistry = new NamedXContentRegistry(new SearchModule(Settings.EMPTY, false, Collections.emptyList()).getNamedXContents());
        }
        // Deprecated syntax in the DSL throws instead of being accepted, and try-with-resources
        // closes the parser on both paths.
        try (XContentParser parser = XContentType.JSON.xContent().createParser(namedXContentRegistry, DeprecationHandler.THROW_UNSUPPORTED_OPERATION, dsl)) {
            return SearchSourceBuilder.fromXContent(parser);
        } catch (IOException e) {
            throw new GlobalSystemException(e);
        }
    }
}
