package cn.bradevik.elasticsearch.constant.enumeration;

import org.elasticsearch.index.query.RangeQueryBuilder;

/**
 * 范围查询的操作符
 */
public enum RangeKeyword {
    GT {
        @Override
        public RangeQueryBuilder getBuilder(Object value, RangeQueryBuilder rangeQueryBuilder) {
            return rangeQueryBuilder.gt(value);
        }
    },
    GTE {
        @Override
        public RangeQueryBuilder getBuilder(Object value, RangeQueryBuilder rangeQueryBuilder) {
            return rangeQueryBuilder.gte(value);
        }
    },
    LT {
        @Override
        public RangeQueryBuilder getBuilder(Object value, RangeQueryBuilder rangeQueryBuilder) {
            return rangeQueryBuilder.lt(value);
        }
    },
    LTE {
        @Override
        public RangeQueryBuilder getBuilder(Object value, RangeQueryBuilder rangeQueryBuilder) {
            return rangeQueryBuilder.lte(value);
        }
    };

    public abstract RangeQueryBuilder getBuilder(Object value, RangeQueryBuilder rangeQueryBuilder);
}
