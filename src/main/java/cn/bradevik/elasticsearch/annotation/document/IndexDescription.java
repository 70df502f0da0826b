/*
 * Marks a class with the real index it maps to, an alias, a version number and an upgrade target,
 * plus hook classes to run before and after mapping creation and a transfer mode. It is kept at
 * runtime so it can be read by reflection. Only version and upgradeVersion have no default, so
 * every use must give both.
 */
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

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface IndexDescription {
    /**
     *  value 相当于是  realIndex 真实索引
     */
    String value() default "";
    /**
     * 索引别名
     */
    String alias() default "";
    /**
     * 索引版本号
     */
    int version();
    /**
     * 升级后的索引
     */
    String upgradeVersion();
    /**
     * 创建映射前的执行器
     */
    Class<? extends CreateMappingBefore>[] createMappingBefore() default  {};
    /**
     * 创建映射后的执行器
     */
    Class<? extends CreateMappingEnd>[] createMappingEnd() default  {};

    /**
     * 迁移方式
     */
    TransferType transferType() default TransferType.DEFAULT;
}
