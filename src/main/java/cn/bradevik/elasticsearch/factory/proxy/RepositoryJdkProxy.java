/*
 * Repository factory that builds the proxy with java.lang.reflect.Proxy: getObject returns an
 * instance of the repository interface whose every call, toString, equals and hashCode included,
 * is handed to dispatch.
 */
package cn.bradevik.elasticsearch.factory.proxy;

import cn.bradevik.elasticsearch.mybatis.ElasticSearchWithMybatisXmlConfig;
import cn.bradevik.elasticsearch.repository.ElasticSearchRepository;
import cn.bradevik.elasticsearch.scan.ElasticSearchEntityRepositoryDetail;
import cn.bradevik.elasticsearch.template.ElasticSearchRestTemplate;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * jdk 动态代理的仓储
 */
public class RepositoryJdkProxy<T extends ElasticSearchRepository<?>> extends RepositoryProxy<T> implements InvocationHandler {

    public RepositoryJdkProxy(ElasticSearchRepository<?> defaultElasticSearchRepository,
                              ElasticSearchEntityRepositoryDetail entityRepositoryDetail,
                              ElasticSearchRestTemplate elasticSearchRestTemplate,
                              ElasticSearchWithMybatisXmlConfig elasticSearchWithMybatisXmlConfig) {
        super(defaultElasticSearchRepository, entityRepositoryDetail, elasticSearchRestTemplate, elasticSearchWithMybatisXmlConfig);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getObject() {
        // Uses the interface's class loader so the proxy can see the interface; each getObject
        // call makes a new instance.
        return (T) Proxy.newProxyInstance(repositoryClass().getClassLoader(), new Class[]{repositoryClass()}, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // A checked exception from dispatch passes through only when the interface method declares
        // it; otherwise the JDK wraps it in UndeclaredThrowableException.
        return dispatch(method, args);
    }
}
