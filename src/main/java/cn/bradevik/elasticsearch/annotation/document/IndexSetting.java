/*
 * Attaches a setting name to a type, kept at runtime; when settingName is left unset it reads back
 * as the empty string.
 */
package cn.bradevik.elasticsearch.annotation.document;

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
public @interface IndexSetting {
    // 设置的名称
    String settingName() default "";
}
