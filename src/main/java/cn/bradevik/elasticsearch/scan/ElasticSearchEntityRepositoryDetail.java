/*
 * Resolves, once per repository interface, what later calls need about its entity: the entity
 * class from the ElasticSearchRepository type argument, the write index, alias and search index,
 * the non-static fields, the routing field, and a position-to-name parameter map for every public
 * method. The constructor computes all of this eagerly, so the fields are fixed afterwards;
 * methodParamsIndex is a mutable map filled only during construction. getMapping builds the index
 * mapping from the same field list. analysisSearchResponse and toEntity turn search hits into
 * entities or other return types, filling a null primary id from the document id.
 */
package cn.bradevik.elasticsearch.scan;

import cn.bradevik.elasticsearch.annotation.document.IndexDescription;
import cn.bradevik.elasticsearch.annotation.document.field.FieldMapping;
import cn.bradevik.elasticsearch.annotation.dsl.DslIndex;
import cn.bradevik.elasticsearch.dynamic.DynamicAnalysis;
import cn.bradevik.elasticsearch.exception.GlobalSystemException;
import cn.bradevik.elasticsearch.model.analysis.AnalysisMapping;
import cn.bradevik.elasticsearch.model.analysis.vo.ReturnDetail;
import cn.bradevik.elasticsearch.model.page.PageResponse;
import cn.bradevik.elasticsearch.repository.ElasticSearchRepository;
import cn.bradevik.elasticsearch.transfer.TransferInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.util.TypeUtils;
import lombok.Getter;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.search.SearchHit;
import org.springframework.core.GenericTypeResolver;
import org.springframework.util.ReflectionUtils;

import static cn.bradevik.elasticsearch.constant.ElasticSearchConstant.FIELD_PROPERTIES;
import static cn.bradevik.elasticsearch.constant.ElasticSearchConstant.RETURN_DETAIL_CACHE;
import static cn.bradevik.elasticsearch.constant.ElasticSearchConstant.TRANSFER_INDEX;
import static cn.bradevik.elasticsearch.constant.ElasticSearchConstant.TRANSFER_INDEX_NAME;

/**
 * 仓储与实体的信息: 索引, 别名, 映射, 方法参数名以及返回结果的解析
 */
@Getter
public class ElasticSearchEntityRepositoryDetail {

    private final Class<? extends ElasticSearchRepository<?>> elasticSearchRepositoryClass;

    private final Class<?> entityClass;

    private final IndexDescription indexDescription;

    /**
     * 当前的索引
     */
    private final String indexName;

    private final String alias;

    /**
     * 检索使用的索引: 有别名时为别名
     */
    private final String searchIndex;

    /**
     * 没有 IndexDescription 的实体不管理索引
     */
    private final boolean ignoreTransferOperation;

    /**
     * 实体的非静态字段
     */
    private final List<Field> entityFields;

    private final Field routingField;

    private final Map<Method, Map<Integer, String>> methodParamsIndex = new HashMap<>();

    public ElasticSearchEntityRepositoryDetail(Class<? extends ElasticSearchRepository<?>> elasticSearchRepositoryClass) {
        this.elasticSearchRepositoryClass = elasticSearchRepositoryClass;
        // Resolves the type argument given to ElasticSearchRepository, e.g. UserRepository extends
        // ElasticSearchRepository<User> yields User; an unresolved argument stops construction
        // with an exception.
        this.entityClass = GenericTypeResolver.resolveTypeArgument(elasticSearchRepositoryClass, ElasticSearchRepository.class);
        if (Objects.isNull(entityClass)) {
            throw new GlobalSystemException("{} 未指定实体类型", elasticSearchRepositoryClass.getName());
        }
        this.indexDescription = entityClass.getAnnotation(IndexDescription.class);
        this.ignoreTransferOperation = Objects.isNull(indexDescription);
        // Lowercased simple class name, e.g. UserInfo gives userinfo, used when no explicit name
        // is set.
        String simpleName = entityClass.getSimpleName().toLowerCase();
        // The migration-record entity always uses the fixed transfer index and alias, whatever its
        // annotations say.
        if (TransferInfo.class.equals(entityClass)) {
            this.indexName = TRANSFER_INDEX;
            this.alias = TRANSFER_INDEX_NAME;
        } else if (ignoreTransferOperation) {
            this.indexName = simpleName;
            this.alias = "";
        } else {
            // Priority is upgradeVersion, then value, then the lowercased simple name; e.g. value
            // "user_v1" with upgradeVersion "user_v2" writes to user_v2.
            this.indexName = StringUtils.isNotBlank(indexDescription.upgradeVersion()) ? indexDescription.upgradeVersion()
                    : StringUtils.defaultIfBlank(indexDescription.value(), simpleName);
            this.alias = indexDescription.alias();
        }
        // E.g. alias "user" over index user_v2 searches through user; a blank alias searches the
        // index directly.
        this.searchIndex = StringUtils.isNotBlank(alias) ? alias : indexName;
        // Accessibility is set once here so later reflective reads and writes on these fields need
        // no further setup.
        this.entityFields = Arrays.stream(entityClass.getDeclaredFields())
                .filter(field -> !Modifier.isStatic(field.getModifiers()))
                .peek(field -> field.setAccessible(true))
                .collect(Collectors.toList());
        // The first field whose FieldMapping sets routing is used and later routed fields are
        // ignored; null means the entity has no routing.
        this.routingField = entityFields.stream().filter(field -> {
            FieldMapping fieldMapping = field.getAnnotation(FieldMapping.class);
            return Objects.nonNull(fieldMapping) && fieldMapping.routing();
        }).findFirst().orElse(null);
        // getMethods includes inherited public methods, so the base repository methods get entries
        // too; each map goes from argument position to parameter name, e.g. 0 to "id".
        for (Method method : elasticSearchRepositoryClass.getMethods()) {
            List<String> parameterNames = DynamicAnalysis.getParameterWithIndex(method);
            // Capacity is doubled so all names fit without resizing under the default load factor.
            Map<Integer, String> paramsIndex = new HashMap<>(parameterNames.size() * 2);
            for (int i = 0; i < parameterNames.size(); i++) {
                paramsIndex.put(i, parameterNames.get(i));
            }
            methodParamsIndex.put(method, paramsIndex);
        }
    }

    /**
     * {"properties":{...}}
     */
    public XContentBuilder getMapping() {
        try {
            // Opens the root and properties objects; AnalysisMapping writes the field entries
            // inside, and the two endObject calls close them in reverse order.
            XContentBuilder xContentBuilder = XContentFactory.jsonBuilder().startObject().startObject(FIELD_PROPERTIES);
            new AnalysisMapping(entityFields).builder(xContentBuilder);
            return xContentBuilder.endObject().endObject();
        } catch (IOException e) {
            throw new GlobalSystemException(e);
        }
    }

    /**
     * 参数中路由字段的值
     */
    public String routing(Map<String, Object> params) {
        // Looks the value up by the routing field's Java name, e.g. field tenantId with params
        // {tenantId=7} gives "7"; no routing field or a null value gives null.
        if (Objects.isNull(routingField) || Objects.isNull(params.get(routingField.getName()))) {
            return null;
        }
        return String.valueOf(params.get(routingField.getName()));
    }

    /**
     * 按方法的返回类型组装结果: PageResponse, List/Collection, Optional 或单个对象
     */
    public Object analysisSearchResponse(SearchResponse searchResponse, List<SearchHit> searchHits, Method method, int skipTotal) {
        // returnClass picks the container shape, while type is the element class each hit is
        // converted to.
        Class<?> returnClass = method.getReturnType();
        Class<?> type = returnType(method);
        List<Object> data = searchHits.stream()
                .map(hit -> toEntity(hit.getSourceAsString(), hit.getId(), type))
                .collect(Collectors.toList());
        if (PageResponse.class.equals(returnClass)) {
            // The sort values of the last hit are the cursor for the next page; with no hits there
            // is none.
            Object[] searchAfter = searchHits.isEmpty() ? null : searchHits.get(searchHits.size() - 1).getSortValues();
            return new PageResponse<>()
                    .setSearchAfter(searchAfter)
                    .setTotal(searchResponse.getHits().getTotalHits())
                    .setSkipTotal(skipTotal)
                    .setData(data);
        }
        // Only the exact List or Collection types return the list; other collection types such as
        // Set fall through to the single-result branch.
        if (List.class.equals(returnClass) || Collection.class.equals(returnClass)) {
            return data;
        }
        // Any other return type takes the first hit and drops the rest; Optional wraps it, and an
        // empty result gives Optional.empty() or null.
        Object first = data.isEmpty() ? null : data.get(0);
        return Optional.class.equals(returnClass) ? Optional.ofNullable(first) : first;
    }

    /**
     * json 转为对象, 主键为空时使用文档的 id
     */
    public <X> X toEntity(String source, String id, Class<X> type) {
        // Conversion uses the requested type, which may differ from the entity class, so the
        // primary-id lookup is keyed by that type.
        X entity = JSON.parseObject(source, type);
        Field primaryIdField = RETURN_DETAIL_CACHE.computeIfAbsent(type, ReturnDetail::new).getPrimaryIdField();
        if (Objects.nonNull(entity) && Objects.nonNull(primaryIdField) && Objects.isNull(ReflectionUtils.getField(primaryIdField, entity))) {
            // The string id is converted to the field's type, e.g. "42" for a Long field becomes
            // 42L; a non-null id already present in the source is kept.
            ReflectionUtils.setField(primaryIdField, entity, TypeUtils.cast(id, primaryIdField.getType()));
        }
        return entity;
    }

    private Class<?> returnType(Method method) {
        DslIndex dslIndex = method.getAnnotation(DslIndex.class);
        // Void marks returnType as unset, so an explicit returnType overrides the method's generic
        // return type.
        if (Objects.nonNull(dslIndex) && !Void.class.equals(dslIndex.returnType())) {
            return dslIndex.returnType();
        }
        Type genericReturnType = method.getGenericReturnType();
        if (genericReturnType instanceof ParameterizedType) {
            // Only the first type argument is used and only when it is a plain class, e.g.
            // List<User> gives User; List<Map<String, Object>> or a type variable falls back to
            // the entity class.
            Type argument = ((ParameterizedType) genericReturnType).getActualTypeArguments()[0];
            if (argument instanceof Class) {
                return (Class<?>) argument;
            }
        }
        return entityClass;
    }
}
