/*
 * Builds a range query on one field from optional exclusive lower (gt) and upper (lt) bounds; a
 * null bound is left out of the query.
 */
package cn.bradevik.elasticsearch.model.page;

import java.util.Objects;

import lombok.Data;
import lombok.ToString;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;

@Data
@ToString
public class SkipPageModel {

    private String fieldName;

    private Object gt;

    private Object lt;

    public RangeQueryBuilder rangeQuery() {
        RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(fieldName);
        if (Objects.nonNull(gt)) {
            rangeQueryBuilder.gt(gt);
        }
        if (Objects.nonNull(lt)) {
            rangeQueryBuilder.lt(lt);
        }
        return rangeQueryBuilder;
    }
}
