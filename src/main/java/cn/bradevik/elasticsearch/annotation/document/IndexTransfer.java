/*
 * Describes moving an index's data on a type: the source index, the transfer type, and the index
 * that holds the data afterwards. Both index names are required, while type falls back to
 * TransferType.DEFAULT.
 */
package cn.bradevik.elasticsearch.annotation.document;

import cn.bradevik.elasticsearch.constant.enumeration.TransferType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime and inherited by subclasses of an annotated class.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface IndexTransfer {
    /**
     * 原始的索引
     */
    String sourceIndex();
    /**
     * 迁移类型
     */
    TransferType type() default TransferType.DEFAULT;

    /**
     * 如果索引需要迁移数据，则该索引为迁移数据之后的索引
     */
    String upgradeVersion();
}
