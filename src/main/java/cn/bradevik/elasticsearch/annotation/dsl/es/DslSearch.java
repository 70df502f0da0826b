package cn.bradevik.elasticsearch.annotation.dsl.es;

import cn.bradevik.elasticsearch.constant.enumeration.SearchKeyword;
import cn.bradevik.elasticsearch.constant.enumeration.SearchType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 检索属性的注解
 */
@Target({ElementType.FIELD,ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface DslSearch {
    // 设置字段的值，做为不同字段度字段映射
    String value() default "";
    // 是否作为路由
    boolean routing() default false;
    // 默认是 SearchType.MUST
    SearchType searchType() default SearchType.MUST;
    // 默认是精确查找
    SearchKeyword keyword() default SearchKeyword.TERM;

}
