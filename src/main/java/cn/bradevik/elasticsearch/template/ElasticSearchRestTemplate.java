/*
 * Concrete template that passes the Elasticsearch high-level REST client to its abstract base and
 * adds no behavior.
 */
package cn.bradevik.elasticsearch.template;

import lombok.extern.slf4j.Slf4j;
import org.elasticsearch.client.RestHighLevelClient;

@Slf4j
public class ElasticSearchRestTemplate extends AbstractElasticSearchRestTemplate {

    public ElasticSearchRestTemplate(RestHighLevelClient restHighLevelClient) {
        super(restHighLevelClient);
    }
}
