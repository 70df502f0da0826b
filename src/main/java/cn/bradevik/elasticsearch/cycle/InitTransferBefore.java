/*
 * Single-method callback taking the ElasticSearchRestTemplate, usable as a lambda, for the step
 * before the initial transfer.
 */
package cn.bradevik.elasticsearch.cycle;

import cn.bradevik.elasticsearch.template.ElasticSearchRestTemplate;

@FunctionalInterface
public interface InitTransferBefore {

    void run(ElasticSearchRestTemplate elasticSearchRestTemplate);

}
