package cn.bradevik.elasticsearch.annotation.document.field.parameters;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Prefix 最大词数和最小词数
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface IndexPrefixes {
    /**
     *  最小分词
     */
    int min_chars() default 2;
    /**
     * 最大分词
     */
    int max_chars() default 5;
}
