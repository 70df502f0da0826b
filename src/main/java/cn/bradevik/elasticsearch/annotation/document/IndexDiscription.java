package cn.bradevik.elasticsearch.annotation.document;

import cn.bradevik.elasticsearch.constant.enumeration.TransferType;
import cn.bradevik.elasticsearch.cycle.CreateMappingBefore;
import cn.bradevik.elasticsearch.cycle.CreateMappingEnd;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 索引的一些描述信息
 */
@Target({ElementType.TYPE}) // 注解作用目标
@Retention(RetentionPolicy.RUNTIME) // 注解生命周期
@Documented
@Inherited
public @interface IndexDiscription {
    /**
     * 索引描述
     */
    String value() default "";

    /**
     * 索引创建时候的版本
     */
    int version();

    /**
     * 索引升级版本
     */
    String upgradeVersion();

    /**
     * 创建mappings前
     */
    Class<? extends CreateMappingBefore>[] createMappingBefore() default {};

    /**
     * 创建完成mappings后
     */
    Class<? extends CreateMappingEnd>[] createMappingEnd() default {};

    /**
     * 升级索引=》数据转移策略
     */
    TransferType transferType() default TransferType.DEFAULT;
}
