/*
 * Two choices, DEFAULT and REINDEX, with ordinals 0 and 1.
 */
package cn.bradevik.elasticsearch.constant.enumeration;

/**
 * @Description 迁移类型
 */
public enum TransferType {

    DEFAULT,
    REINDEX
}
