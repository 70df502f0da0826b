/*
 * Geo point options for a field, where -1 and the empty string act as unset values.
 */
package cn.bradevik.elasticsearch.annotation.document.field.parameters;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 经纬度相关参数
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface GeoPoint {
    // 忽略Z轴
    long ignore_z_value() default -1;
    /**
     * Empty string when no script is set.
     */
    String script() default "";
}
