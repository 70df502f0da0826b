package cn.bradevik.elasticsearch.annotation.document.field.parameters;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 别名
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Alias {
    /**
     * 真实字段
     */
    String path();
}
