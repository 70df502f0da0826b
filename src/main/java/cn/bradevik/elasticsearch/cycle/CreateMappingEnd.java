/*
 * Single-method callback taking the ElasticSearchRestTemplate, usable as a lambda, for the step
 * after mapping creation.
 */
package cn.bradevik.elasticsearch.cycle;

import cn.bradevik.elasticsearch.template.ElasticSearchRestTemplate;

@FunctionalInterface
public interface CreateMappingEnd {

    void end(ElasticSearchRestTemplate elasticSearchRestTemplate);

}
