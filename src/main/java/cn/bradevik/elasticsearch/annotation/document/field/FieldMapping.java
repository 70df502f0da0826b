/*
 * Configures how one field of a class is mapped: primary id, routing, skip flag, field type,
 * nested mapping parameters, geo point parameters, alias target, and create and update time flags.
 * Every member has a default, so a bare @FieldMapping is valid, and the default alias carries an
 * empty path.
 */
package cn.bradevik.elasticsearch.annotation.document.field;

import cn.bradevik.elasticsearch.annotation.document.field.parameters.Alias;
import cn.bradevik.elasticsearch.annotation.document.field.parameters.GeoPoint;
import cn.bradevik.elasticsearch.constant.enumeration.FieldType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface FieldMapping {
    // 是否设置为主键的id
    boolean primaryId() default false;
    // 是否作为路由的配置
    boolean routing() default false;
    // 是否不执行该属性字段
    boolean ignore() default false;
    // 字段类型
    FieldType type() default FieldType.Default;

    // 自定义参数
    MappingParameters mappingParameters() default @MappingParameters;

    // 参数 - 经纬度
    GeoPoint geoPoint() default  @GeoPoint;

    // 别名配置
    Alias alias() default  @Alias(path = "");

    //   是否是创建时间
    boolean isCreateTime() default  false;
    //   是否是更新时间
    boolean isUpdateTime() default  false;
}
