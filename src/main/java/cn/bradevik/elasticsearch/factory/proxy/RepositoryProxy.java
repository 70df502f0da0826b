/*
 * Base for repository proxies: dispatch sends each call to a default repository, to this object
 * for Object methods, or to getResult for query methods. getResult clears empty arguments and maps
 * them to parameter names using the index table in the entity detail. It then derives routing from
 * those names and picks one ElasticSearchRestTemplate entry point from the method's annotations.
 * Subclasses supply the proxy instance through getObject.
 */
package cn.bradevik.elasticsearch.factory.proxy;

import cn.bradevik.elasticsearch.annotation.dsl.dynamic.Dynamic;
import cn.bradevik.elasticsearch.annotation.dsl.mybatis.DslWithMybatis;
import cn.bradevik.elasticsearch.annotation.dsl.sql.DslWithSql;
import cn.bradevik.elasticsearch.mybatis.ElasticSearchWithMybatisXmlConfig;
import cn.bradevik.elasticsearch.repository.ElasticSearchRepository;
import cn.bradevik.elasticsearch.scan.ElasticSearchEntityRepositoryDetail;
import cn.bradevik.elasticsearch.template.ElasticSearchRestTemplate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public abstract class RepositoryProxy<T extends ElasticSearchRepository<?>> {

    /**
     * Holds every public method of ElasticSearchRepository, inherited ones included; Method.equals
     * compares declaring class, name, parameter and return types, so a method redeclared in a
     * sub-interface does not match an entry here.
     */
    private static final List<Method> DEFAULT_ELASTIC_SEARCH_REPOSITORY_METHODS =
            Arrays.asList(ElasticSearchRepository.class.getMethods());

    private final ElasticSearchEntityRepositoryDetail entityRepositoryDetail;

    private final ElasticSearchRestTemplate elasticSearchRestTemplate;

    private final ElasticSearchWithMybatisXmlConfig elasticSearchWithMybatisXmlConfig;

    /**
     * Built once at construction from the repository interface name and this proxy's identity
     * hash, so an identity hash of 12345 gives 'UserRepository@12345' with the full class name.
     */
    private final String toString;

    /**
     * Set only by the protected constructor; the public constructor leaves it null, and dispatch
     * invokes default methods on it.
     */
    private ElasticSearchRepository<?> defaultElasticSearchRepository;

    public RepositoryProxy(ElasticSearchEntityRepositoryDetail entityRepositoryDetail,
                           ElasticSearchRestTemplate elasticSearchRestTemplate,
                           ElasticSearchWithMybatisXmlConfig elasticSearchWithMybatisXmlConfig) {
        this.entityRepositoryDetail = entityRepositoryDetail;
        this.elasticSearchRestTemplate = elasticSearchRestTemplate;
        this.elasticSearchWithMybatisXmlConfig = elasticSearchWithMybatisXmlConfig;
        toString = String.format("%s@%s",
                entityRepositoryDetail.getElasticSearchRepositoryClass().getName(), System.identityHashCode(this));
    }

    /**
     * 基础方法交给 defaultElasticSearchRepository 执行
     */
    protected RepositoryProxy(ElasticSearchRepository<?> defaultElasticSearchRepository,
                              ElasticSearchEntityRepositoryDetail entityRepositoryDetail,
                              ElasticSearchRestTemplate elasticSearchRestTemplate,
                              ElasticSearchWithMybatisXmlConfig elasticSearchWithMybatisXmlConfig) {
        this(entityRepositoryDetail, elasticSearchRestTemplate, elasticSearchWithMybatisXmlConfig);
        this.defaultElasticSearchRepository = defaultElasticSearchRepository;
    }

    public abstract T getObject();

    protected Class<? extends ElasticSearchRepository<?>> repositoryClass() {
        return entityRepositoryDetail.getElasticSearchRepositoryClass();
    }

    public Object getResult(Method method, Object[] args) {

        // Runs before parameter mapping, so blank strings and empty maps or collections reach
        // routing and the template as null; args must not be null, which dispatch ensures.
        args = excludeEmpty(args);

        Map<String, Object> params = analysisMethodParams(args, method, entityRepositoryDetail.getMethodParamsIndex());

        String routing = entityRepositoryDetail.routing(params);

        String index = entityRepositoryDetail.getSearchIndex();

        Class<?> entityClass = entityRepositoryDetail.getEntityClass();

        // The checks below run in a fixed order, so a method with several of these annotations
        // takes the first path found: mybatis, then SQL, then dynamic string. With none, the call
        // falls back to runJpa, the only path given the entity class; only the mybatis path
        // receives the named params map.
        DslWithMybatis dslWithMybatis = method.getAnnotation(DslWithMybatis.class);

        DslWithSql dslWithSql = method.getAnnotation(DslWithSql.class);

        Dynamic dynamic = method.getAnnotation(Dynamic.class);

        // 走 mybatis 配置
        if (Objects.nonNull(dslWithMybatis)) {
            return elasticSearchRestTemplate
                    .runIbatis(entityRepositoryDetail, method, args, params, routing, dslWithMybatis, elasticSearchWithMybatisXmlConfig, index);
        }
        // 走动态sql
        if (Objects.nonNull(dslWithSql)) {
            return elasticSearchRestTemplate.runWithSql(entityRepositoryDetail, method, args, routing, index);
        }

        // 走动态字符串
        if (Objects.nonNull(dynamic)) {
            return elasticSearchRestTemplate.runDynamicStr(entityRepositoryDetail, method, args, routing, index);
        }

        return elasticSearchRestTemplate.runJpa(entityRepositoryDetail, method, args, routing, entityClass, index);
    }

    /**
     * 基础方法交给默认仓储, Object 的方法交给代理本身, 其他方法执行 getResult
     */
    protected Object dispatch(Method method, Object[] args) throws Throwable {
        // Default and Object methods are invoked reflectively; the catch unwraps
        // InvocationTargetException so callers see the exception the target threw rather than the
        // reflection wrapper.
        try {
            if (isDefaultMethod(method)) {
                return method.invoke(defaultElasticSearchRepository, args);
            }
            if (Object.class.equals(method.getDeclaringClass())) {
                return method.invoke(this, args);
            }
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
        // Any other method is a query method; a null args array, as in a no-argument call, becomes
        // an empty array because excludeEmpty streams it.
        return getResult(method, Objects.isNull(args) ? new Object[0] : args);
    }

    public boolean isDefaultMethod(Method method) {
        return DEFAULT_ELASTIC_SEARCH_REPOSITORY_METHODS.contains(method);
    }

    /**
     * Keeps the array length and positions, replacing null, blank strings, and empty maps or
     * collections with null; ('', 'a', []) becomes (null, 'a', null). Positions matter because
     * analysisMethodParams reads by index.
     */
    public Object[] excludeEmpty(Object[] args) {
        return Arrays.stream(args).
                map(
                        arg -> {
                            if (arg instanceof String) {
                                if (StringUtils.isNotBlank(String.valueOf(arg))) {
                                    return arg;
                                }
                            } else if (arg instanceof Map) {
                                if (!CollectionUtils.isEmpty((Map) arg)) {
                                    return arg;
                                }
                            } else if (arg instanceof Collection) {
                                if (!CollectionUtils.isEmpty((Collection) arg)) {
                                    return arg;
                                }
                            } else if (Objects.nonNull(arg)) {
                                return arg;
                            }
                            return null;
                        }
                ).toArray();
    }

    public Map<String, Object> analysisMethodParams(Object[] args,
                                                     Method method,
                                                     Map<Method, Map<Integer, String>> methodParamsIndex) {
        // Requires an entry for the method in the index table, with every index inside args;
        // {0:'id', 2:'name'} with args (7, x, 'bob') gives {id=7, name=bob}.
        Map<Integer, String> paramIndex = methodParamsIndex.get(method);
        HashMap<String, Object> result = new HashMap<>(paramIndex.size());
        paramIndex.forEach((index, paramName) -> result.put(paramName, args[index]));
        return result;
    }



    @Override
    public String toString() {
        return toString;
    }
}
