/*
 * Spring FactoryBean that builds the repository object for one Elasticsearch entity.
 * afterPropertiesSet fetches the rest template from the bean factory and wraps it in a default
 * repository. It then either creates the TransferInfo index or, for other entities, runs the
 * document transfer unless disabled. getObject later wraps that default repository in a JDK or
 * CGLIB proxy, so it depends on the fields set during initialization. Lombok @Data generates the
 * accessors used to fill the injected fields.
 */
package cn.bradevik.elasticsearch.factory;

import cn.bradevik.elasticsearch.cycle.InitTransferBefore;
import cn.bradevik.elasticsearch.factory.proxy.RepositoryCglibProxy;
import cn.bradevik.elasticsearch.factory.proxy.RepositoryJdkProxy;
import cn.bradevik.elasticsearch.factory.proxy.RepositoryProxy;
import cn.bradevik.elasticsearch.mybatis.ElasticSearchWithMybatisXmlConfig;
import cn.bradevik.elasticsearch.repository.DefaultElasticSearchRepository;
import cn.bradevik.elasticsearch.repository.ElasticSearchRepository;
import cn.bradevik.elasticsearch.scan.ElasticSearchEntityRepositoryDetail;
import cn.bradevik.elasticsearch.template.ElasticSearchRestTemplate;
import cn.bradevik.elasticsearch.transfer.TransferInfo;
import cn.bradevik.elasticsearch.transfer.TransferOperation;

import java.util.Map;
import java.util.Objects;

import lombok.Data;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.annotation.AdviceMode;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * <p>
 * 仓储预加载构造器
 * </p>
 */
@Data
@SuppressWarnings("ALL")
public class ElasticSearchRepositoryFactoryBean<T extends ElasticSearchRepository<?>> implements FactoryBean<T>, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(ElasticSearchRepositoryFactoryBean.class);

    private ElasticSearchEntityRepositoryDetail entityRepositoryDetail;

    private DefaultListableBeanFactory beanFactory;

    private ElasticSearchWithMybatisXmlConfig elasticSearchWithMybatisXmlConfig;

    /**
     * Returned as-is by getObjectType; afterPropertiesSet never assigns it, so it must be set from
     * outside.
     */
    private Class<? extends ElasticSearchRepository<?>> objectType;

    /**
     * PROXY selects the JDK proxy and any other value selects CGLIB. It must be non-null when
     * getObject runs.
     */
    private AdviceMode adviceMode;

    private ElasticSearchRepository<?> defaultElasticSearchRepository;

    private ElasticSearchRestTemplate elasticSearchRestTemplate;

    private String indexName;

    /**
     * Holds the proxy built on the first getObject call.
     */
    private T object;

    @Override
    public T getObject() {
        // Built once and cached, so later calls return the same proxy instance.
        if (Objects.isNull(this.object)) {
            RepositoryProxy<T> repositoryProxy =
                    (adviceMode.equals(AdviceMode.PROXY) ?
                            new RepositoryJdkProxy<>(defaultElasticSearchRepository, entityRepositoryDetail, elasticSearchRestTemplate, elasticSearchWithMybatisXmlConfig)
                            : new RepositoryCglibProxy<>(defaultElasticSearchRepository, entityRepositoryDetail, elasticSearchRestTemplate, elasticSearchWithMybatisXmlConfig));
            object = repositoryProxy.getObject();
        }

        return object;
    }

    @Override
    public Class<?> getObjectType() {
        return objectType;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Both the bean factory and the entity detail must be injected before initialization,
        // since every later step reads them.
        Assert.notNull(beanFactory, "beanFactory must not be null");
        Assert.notNull(entityRepositoryDetail, "entityRepositoryDetail must not be null");
        elasticSearchRestTemplate = beanFactory.getBean(ElasticSearchRestTemplate.class);
        Assert.notNull(elasticSearchRestTemplate, "entityRepositoryDetail must not be null");
        // The proxies built in getObject wrap this default repository, so it must exist before any
        // getObject call.
        defaultElasticSearchRepository = new DefaultElasticSearchRepository<>(elasticSearchRestTemplate, entityRepositoryDetail);

        indexName = entityRepositoryDetail.getIndexName();
        // init transfer entity
        if (Objects.equals(entityRepositoryDetail.getEntityClass(), TransferInfo.class)) {
            initTransfer();
        } else if (!entityRepositoryDetail.isIgnoreTransferOperation()) {
            // transfer operation class
            new TransferOperation(entityRepositoryDetail, elasticSearchRestTemplate).operationDocumentAndTransferDb();
        }
    }

    private void initTransfer() {
        // Acts only when the index is absent. It first runs every InitTransferBefore bean against
        // the template, then creates the index with the entity mapping and applies the entity
        // alias. An existing index is left untouched.
        boolean indexExists = elasticSearchRestTemplate.exists(new GetIndexRequest(indexName));
        if (!indexExists) {
            // execute transfer bean
            Map<String, InitTransferBefore> initTransferBeforeMap = beanFactory.getBeansOfType(InitTransferBefore.class);
            if (!CollectionUtils.isEmpty(initTransferBeforeMap)) {
                initTransferBeforeMap.values().forEach(r -> r.run(elasticSearchRestTemplate));
            }

            elasticSearchRestTemplate.createIndexMapping(indexName, entityRepositoryDetail.getMapping(), null);
            elasticSearchRestTemplate.indexSetAlias(indexName, entityRepositoryDetail.getAlias());

            if (log.isDebugEnabled()) {
                log.debug("create transfer index success");
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("transfer index exists:{}", indexExists);
            }
        }
    }

}
