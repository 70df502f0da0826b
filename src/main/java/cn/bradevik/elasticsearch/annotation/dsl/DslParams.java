/*
 * Names a method parameter for DSL use through one required string that can be read at runtime.
 */
package cn.bradevik.elasticsearch.annotation.dsl;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface DslParams {
    // Has no default, so every use must supply it.
    String value();
}
