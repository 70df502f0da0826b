/*
 * Sets a sort on a field or parameter: its direction, the target field name and a
 * DslSortOrderFunction class.
 */
package cn.bradevik.elasticsearch.annotation.dsl.es;

import cn.bradevik.elasticsearch.function.DslSortOrderFunction;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.elasticsearch.search.sort.SortOrder;

@Target({ElementType.FIELD,ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface DslSortOrder {
    // Ascending unless set.
    SortOrder value() default SortOrder.ASC;

    // Empty when no field name is given.
    String fieldName() default "";

    // The DslSortOrderFunction type itself is the default, so any other class shows that a value
    // was set.
    Class<? extends DslSortOrderFunction> function() default DslSortOrderFunction.class;
}
