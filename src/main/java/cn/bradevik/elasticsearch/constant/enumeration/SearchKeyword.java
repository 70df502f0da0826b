/*
 * Each constant holds the QueryBuilders call for one query kind, and getBuilder applies it to a
 * field name and value to give the finished query.
 */
package cn.bradevik.elasticsearch.constant.enumeration;

import cn.bradevik.elasticsearch.exception.GlobalSystemException;
import cn.bradevik.elasticsearch.jexl.Jexl3Util;
import cn.bradevik.elasticsearch.model.es.EsRange;

import java.util.function.BiFunction;

import lombok.AllArgsConstructor;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * 检索关键字, 根据字段名和值构建对应的查询
 */
@AllArgsConstructor
public enum SearchKeyword {
    TERM(QueryBuilders::termQuery),
    TERMS((name, value) -> QueryBuilders.termsQuery(name, Jexl3Util.asCollection(value))),
    MATCH(QueryBuilders::matchQuery),
    MATCH_PHRASE(QueryBuilders::matchPhraseQuery),
    /**
     * Prefix and wildcard take text, so the value becomes its String.valueOf form, e.g. 12 becomes
     * "12" and null becomes "null".
     */
    PREFIX((name, value) -> QueryBuilders.prefixQuery(name, String.valueOf(value))),
    WILDCARD((name, value) -> QueryBuilders.wildcardQuery(name, String.valueOf(value))),
    RANGE((name, value) -> {
        // Any other value, null included, fails with the field name in the message.
        if (!(value instanceof EsRange)) {
            throw new GlobalSystemException("{} 使用 RANGE 时参数必须是 EsRange", name);
        }
        return ((EsRange) value).builder(QueryBuilders.rangeQuery(name));
    });

    private final BiFunction<String, Object, QueryBuilder> function;

    public QueryBuilder getBuilder(String name, Object value) {
        return function.apply(name, value);
    }
}
