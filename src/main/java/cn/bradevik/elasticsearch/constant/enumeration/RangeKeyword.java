/*
 * Maps each range operator to the matching RangeQueryBuilder bound setter, so callers choose the
 * bound by enum constant.
 */
package cn.bradevik.elasticsearch.constant.enumeration;

import java.util.function.BiFunction;

import lombok.AllArgsConstructor;
import org.elasticsearch.index.query.RangeQueryBuilder;

/**
 * 范围查询的操作符
 */
@AllArgsConstructor
public enum RangeKeyword {
    GT((value, builder) -> builder.gt(value)),
    GTE((value, builder) -> builder.gte(value)),
    LT((value, builder) -> builder.lt(value)),
    LTE((value, builder) -> builder.lte(value));

    private final BiFunction<Object, RangeQueryBuilder, RangeQueryBuilder> function;

    /**
     * Sets the bound on the given builder and returns it, so several keywords can be applied in
     * turn to one range.
     */
    public RangeQueryBuilder getBuilder(Object value, RangeQueryBuilder rangeQueryBuilder) {
        return function.apply(value, rangeQueryBuilder);
    }
}
