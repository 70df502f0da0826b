package cn.bradevik.elasticsearch.dynamic.sql.es;

/**
 * Declares no fields or methods, so it holds no state and no behaviour.
 */
public class SqlToElasticSearchDsl {
}
