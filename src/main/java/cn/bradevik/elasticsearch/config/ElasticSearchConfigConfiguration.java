/*
 * Spring configuration that scans the cn.bradevik.elasticsearch package and registers
 * infrastructure-role beans: a default PaodingRequestOptions, an ElasticSearchRestTemplate and an
 * ElasticSearchConfigOperationSourceAdvisor. The last two are built from a RestHighLevelClient
 * taken from the context. Because it implements ImportAware, Spring passes it the metadata of the
 * importing class, and the EnablePaodingRoseElasticSearch attributes are read from that metadata.
 */
package cn.bradevik.elasticsearch.config;

import cn.bradevik.elasticsearch.annotation.EnablePaodingRoseElasticSearch;
import cn.bradevik.elasticsearch.request.PaodingRequestOptions;
import cn.bradevik.elasticsearch.template.ElasticSearchRestTemplate;

import java.util.List;

import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ImportAware;
import org.springframework.context.annotation.Role;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;

@ComponentScan("cn.bradevik.elasticsearch")
public class ElasticSearchConfigConfiguration implements ImportAware {

    @Override
    public void setImportMetadata(AnnotationMetadata importMetadata) {
        AnnotationAttributes enableElasticSearch = AnnotationAttributes.fromMap(importMetadata.getAnnotationAttributes(EnablePaodingRoseElasticSearch.class.getName()));
    }

    /**
     * 创建默认option
     *
     * */
    @Bean
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    public PaodingRequestOptions defaultPaodingRequestOptions(){
        return new PaodingRequestOptions.DefaultPaodingRequestOptions();
    }

    @Bean
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    public ElasticSearchRestTemplate elasticSearchRestTemplate(RestHighLevelClient restHighLevelClient) {
        // No RestHighLevelClient is created in this class, so the context must already hold one or
        // these beans cannot be built.
        return new ElasticSearchRestTemplate(restHighLevelClient);
    }


    @Bean
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    public ElasticSearchConfigOperationSourceAdvisor beanFactoryTransactionalOperationSourceAdvisor(RestHighLevelClient restHighLevelClient, List<PaodingRequestOptions> paodingRequestOptions){
        // Spring injects every PaodingRequestOptions bean as this list, so it holds the default
        // declared above plus any the application adds.
        return new ElasticSearchConfigOperationSourceAdvisor(restHighLevelClient,paodingRequestOptions);
    }

}
