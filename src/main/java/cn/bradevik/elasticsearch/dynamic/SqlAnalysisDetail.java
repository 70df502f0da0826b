/*
 * SQL variant of the template engine: it turns each SqlCondition into a condition joined by its
 * splicing word, and always reports the SQL type.
 */
package cn.bradevik.elasticsearch.dynamic;

import cn.bradevik.elasticsearch.annotation.dsl.sql.DslWithSql;
import cn.bradevik.elasticsearch.annotation.dsl.sql.condition.SqlCondition;
import cn.bradevik.elasticsearch.constant.enumeration.DyanmicType;
import cn.bradevik.elasticsearch.jexl.analysis.Analysis;

import java.util.List;
import java.util.Map;

/**
 * DslWithSql 注解的解析结果
 */
public class SqlAnalysisDetail extends AbstractAnalysisDetail {

    public SqlAnalysisDetail(Map<String, Object> constantParams, List<String> parameterNames, List<Analysis> analyses, DslWithSql dslWithSql) {
        super(constantParams, parameterNames, analyses);
        for (SqlCondition condition : dslWithSql.conditions()) {
            // Spaces are added around the word, e.g. "and" gives " and ", so templates need none
            // at their ends.
            String splicing = " " + condition.splicing() + " ";
            // 第一个拼接的条件追加 where
            addCondition(condition.value(), condition.appendWhere() ? " where " : splicing, splicing);
        }
    }

    @Override
    protected DyanmicType type() {
        return DyanmicType.SQL;
    }
}
