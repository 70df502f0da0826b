/*
 * A container that holds several JpaSearch entries on one method and is kept at runtime.
 */
package cn.bradevik.elasticsearch.annotation.dsl.jpa;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 多个条件使用的注解方式
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface JpaSearchs {
       // Required, and since JpaSearch is not @Repeatable this array is the way to attach more
       // than one.
       JpaSearch[] value();
}
