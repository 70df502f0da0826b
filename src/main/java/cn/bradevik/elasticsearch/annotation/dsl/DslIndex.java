/*
 * Marks a method or type for DSL handling by naming classes and a return type, kept at runtime.
 */
package cn.bradevik.elasticsearch.annotation.dsl;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * DSL注解
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface DslIndex {
    // The default is a one-element array holding Void.class, not an empty array.
    Class<?>[] value() default {Void.class};
    // Void.class when no return type is given.
    Class<?> returnType() default  Void.class;
}
