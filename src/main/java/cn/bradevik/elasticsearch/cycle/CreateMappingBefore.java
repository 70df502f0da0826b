/*
 * Single-method callback taking the ElasticSearchRestTemplate, usable as a lambda, for the step
 * before mapping creation.
 */
package cn.bradevik.elasticsearch.cycle;

import cn.bradevik.elasticsearch.template.ElasticSearchRestTemplate;

@FunctionalInterface
public interface CreateMappingBefore {

    void before(ElasticSearchRestTemplate elasticSearchRestTemplate);

}
