/*
 * Three search clause kinds, MUST, SHOULD and FILTER, with ordinals 0 to 2.
 */
package cn.bradevik.elasticsearch.constant.enumeration;

public enum SearchType {

    MUST,
    SHOULD,
    FILTER,
    ;
}
