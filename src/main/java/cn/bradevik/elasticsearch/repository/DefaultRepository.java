/*
 * Adds to the repository contract accessors for the REST template and the entity's repository
 * details that implementations need to run requests.
 */
package cn.bradevik.elasticsearch.repository;

import cn.bradevik.elasticsearch.scan.ElasticSearchEntityRepositoryDetail;
import cn.bradevik.elasticsearch.template.ElasticSearchRestTemplate;

public interface DefaultRepository<T> extends ElasticSearchRepository<T> {

    ElasticSearchRestTemplate elasticSearchRestTemplate();

    ElasticSearchEntityRepositoryDetail entityRepositoryDetail();
}
