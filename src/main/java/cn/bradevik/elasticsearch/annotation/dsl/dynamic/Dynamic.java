/*
 * Attaches to a method a required value, an optional splicing string, a list of DynamicCondition
 * entries and a DyanmicType.
 */
package cn.bradevik.elasticsearch.annotation.dsl.dynamic;

import cn.bradevik.elasticsearch.annotation.dsl.dynamic.condition.DynamicCondition;
import cn.bradevik.elasticsearch.constant.enumeration.DyanmicType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface Dynamic {
    // Required on every use.
    String value();

    // Empty when no splicing is given.
    String splicing() default  "";

    // Empty array by default.
    DynamicCondition[] conditions() default {};

    // DSL unless set otherwise.
    DyanmicType type() default DyanmicType.DSL;
}
