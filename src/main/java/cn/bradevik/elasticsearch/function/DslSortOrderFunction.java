package cn.bradevik.elasticsearch.function;

import org.elasticsearch.search.sort.SortOrder;

/**
 *  dsl string sort order 转换成 es Sort order
 */
@FunctionalInterface
public interface DslSortOrderFunction {
    /**
     * Converts a sort value taken from the DSL string into an Elasticsearch SortOrder.
     */
    SortOrder sort(Object value);
}
