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

    private final ElasticSearchRepository<?> defaultElasticSearchRepository;

    private final Class<?> repositoryClass;

    public RepositoryCglibProxy(ElasticSearchRepository<?> defaultElasticSearchRepository,
                                ElasticSearchEntityRepositoryDetail entityRepositoryDetail,
                                ElasticSearchRestTemplate elasticSearchRestTemplate,
                                ElasticSearchWithMybatisXmlConfig elasticSearchWithMybatisXmlConfig) {
        super(entityRepositoryDetail, elasticSearchRestTemplate, elasticSearchWithMybatisXmlConfig);
        this.defaultElasticSearchRepository = defaultElasticSearchRepository;
        this.repositoryClass = entityRepositoryDetail.getElasticSearchRepositoryClass();
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getObject() {
        Enhancer enhancer = new Enhancer();
        enhancer.setInterfaces(new Class[]{repositoryClass});
        enhancer.setClassLoader(repositoryClass.getClassLoader());
        enhancer.setCallback(this);
        return (T) enhancer.create();
    }

    @Override
    public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
        return dispatch(defaultElasticSearchRepository, method, args);
    }
}
