package cn.bradevik.elasticsearch.constant.enumeration;

/**
 * Tells DynamicExecuteResult how to render arguments. Only SQL wraps string arguments in quotes.
 */
public enum DyanmicType {
    SQL,
    DSL;
}
