/*
 * Declares an empty class with no fields, constructors or methods.
 */
package cn.bradevik.elasticsearch.sql.es;

public class SqlToElasticSearchDsl {
}
