package cn.bradevik.elasticsearch.constant.enumeration;

import cn.bradevik.elasticsearch.exception.GlobalSystemException;
import cn.bradevik.elasticsearch.jexl.Jexl3Util;
import cn.bradevik.elasticsearch.model.es.EsRange;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * 检索关键字, 根据字段名和值构建对应的查询
 */
public enum SearchKeyword {
    TERM {
        @Override
        public QueryBuilder getBuilder(String name, Object value) {
            return QueryBuilders.termQuery(name, value);
        }
    },
    TERMS {
        @Override
        public QueryBuilder getBuilder(String name, Object value) {
            return QueryBuilders.termsQuery(name, Jexl3Util.asCollection(value));
        }
    },
    MATCH {
        @Override
        public QueryBuilder getBuilder(String name, Object value) {
            return QueryBuilders.matchQuery(name, value);
        }
    },
    MATCH_PHRASE {
        @Override
        public QueryBuilder getBuilder(String name, Object value) {
            return QueryBuilders.matchPhraseQuery(name, value);
        }
    },
    PREFIX {
        @Override
        public QueryBuilder getBuilder(String name, Object value) {
            return QueryBuilders.prefixQuery(name, String.valueOf(value));
        }
    },
    WILDCARD {
        @Override
        public QueryBuilder getBuilder(String name, Object value) {
            return QueryBuilders.wildcardQuery(name, String.valueOf(value));
        }
    },
    RANGE {
        @Override
        public QueryBuilder getBuilder(String name, Object value) {
            if (!(value instanceof EsRange)) {
                throw new GlobalSystemException("{} 使用 RANGE 时参数必须是 EsRange", name);
            }
            return ((EsRange) value).builder(QueryBuilders.rangeQuery(name));
        }
    };

    public abstract QueryBuilder getBuilder(String name, Object value);
}
