/*
 * Holds a field's fielddata switch and its frequency filters; neither has a default, so both must
 * be written whenever it is used.
 */
package cn.bradevik.elasticsearch.annotation.document.field.parameters;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * fielddata 设置
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface FieldData {
    /**
     * 是否开启 fielddata
     */
    boolean fielddata();
    /**
     * Required; write {} for no filters.
     */
    FieldDataFrequencyFilter[] fielddata_frequency_filter();
}
