/*
 * Holds the two bounds of a range condition and applies them to a RangeQueryBuilder. Both values
 * are required. The bounds go through the keywords' own builders, or through from/to when either
 * keyword is missing. Format and inclusion flags follow, and each is applied only when set.
 */
package cn.bradevik.elasticsearch.model.es;

import cn.bradevik.elasticsearch.constant.enumeration.RangeKeyword;
import cn.bradevik.elasticsearch.exception.GlobalSystemException;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;

/**
 * Lombok's all-args constructor takes the fields in declaration order: leftKeyword, leftValue,
 * rightKeyword, rightValue, fromat, includeLower, includeUpper.
 */
@Data
@AllArgsConstructor
public class EsRange {

    /**
     * 左操作符
     */
    private RangeKeyword leftKeyword;
    /**
     * 左边的值
     */
    private Object leftValue;




    /**
     * 右操作符
     */
    private RangeKeyword rightKeyword;
    /**
     * 右边的值
     */
    private Object rightValue;

    /**
     * 格式
     */
    private String fromat;

    /**
     * 包含左边
     */
    private Boolean includeLower;
    /**
     * 包含右边
     */
    private Boolean includeUpper;


    /**
     * Mutates and returns the given builder; a missing value on either side throws before anything
     * is written.
     */
    public QueryBuilder builder(RangeQueryBuilder rangeQueryBuilder) {
        if (Objects.isNull(rightValue) || Objects.isNull(leftValue)) {
            throw new GlobalSystemException("left value or right value is null");
        }
        // Both keywords are needed for the keyword path; if either is null, the values are applied
        // as from(left) and to(right).
        if (Objects.nonNull(rightKeyword) && Objects.nonNull(leftKeyword)) {
            rightKeyword.getBuilder(rightValue, rangeQueryBuilder);
            leftKeyword.getBuilder(leftValue, rangeQueryBuilder);
        } else {
            rangeQueryBuilder.from(leftValue).to(rightValue);
        }
        // A blank format is treated as unset.
        if (StringUtils.isNotBlank(fromat)) {
            rangeQueryBuilder.format(fromat);
        }
        // The inclusion flags are set after the bounds, so when present they overwrite any
        // inclusion the bound calls set.
        if (Objects.nonNull(includeLower)) {
            rangeQueryBuilder.includeLower(includeLower);
        }
        if (Objects.nonNull(includeUpper)) {
            rangeQueryBuilder.includeUpper(includeUpper);
        }
        return rangeQueryBuilder;
    }

}
