/*
 * Annotation holding the three fielddata_frequency_filter values of a field mapping: min, max and
 * min_segment_size.
 */
package cn.bradevik.elasticsearch.annotation.document.field.parameters;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * fielddata_frequency_filter 设置
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface FieldDataFrequencyFilter {
    double min();

    double max();

    int min_segment_size();
}
