/*
 * Annotates a method with a value and a SearchKeyword, both required and readable at runtime.
 */
package cn.bradevik.elasticsearch.annotation.dsl.jpa;

import cn.bradevik.elasticsearch.constant.enumeration.SearchKeyword;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 使用JPA包裹的注解
 */

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface JpaSearch {
    // No default; must be set on every use.
    String value();
    // JpaSearch is not @Repeatable, so several on one method go inside @JpaSearchs.
    SearchKeyword searchKeyword();
}
