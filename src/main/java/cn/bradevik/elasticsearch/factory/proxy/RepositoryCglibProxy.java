/*
 * Repository factory that builds the proxy with CGLIB instead of the JDK: getObject creates a
 * class implementing the repository interface, and every call on it goes through intercept to the
 * inherited dispatch along with the method and arguments.
 */
package cn.bradevik.elasticsearch.factory.proxy;

import cn.bradevik.elasticsearch.mybatis.ElasticSearchWithMybatisXmlConfig;
import cn.bradevik.elasticsearch.repository.ElasticSearchRepository;
import cn.bradevik.elasticsearch.scan.ElasticSearchEntityRepositoryDetail;
import cn.bradevik.elasticsearch.template.ElasticSearchRestTemplate;

import java.lang.reflect.Method;

import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;

/**
 * cglib 代理的仓储
 */
public class RepositoryCglibProxy<T extends ElasticSearchRepository<?>> extends RepositoryProxy<T> implements MethodInterceptor {

    public RepositoryCglibProxy(ElasticSearchRepository<?> defaultElasticSearchRepository,
                                ElasticSearchEntityRepositoryDetail entityRepositoryDetail,
                                ElasticSearchRestTemplate elasticSearchRestTemplate,
                                ElasticSearchWithMybatisXmlConfig elasticSearchWithMybatisXmlConfig) {
        super(defaultElasticSearchRepository, entityRepositoryDetail, elasticSearchRestTemplate, elasticSearchWithMybatisXmlConfig);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getObject() {
        Enhancer enhancer = new Enhancer();
        // Only the interface is implemented; no superclass is set, so Enhancer uses Object.
        enhancer.setInterfaces(new Class[]{repositoryClass()});
        // 在接口所在的包中定义代理类
        enhancer.setContextClass(repositoryClass());
        enhancer.setClassLoader(repositoryClass().getClassLoader());
        // This object is the only callback, so Object methods such as toString also reach
        // intercept.
        enhancer.setCallback(this);
        // Each getObject call makes a new proxy instance.
        return (T) enhancer.create();
    }

    @Override
    public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
        // obj and the MethodProxy are not used; the result comes from dispatch alone.
        return dispatch(method, args);
    }
}
