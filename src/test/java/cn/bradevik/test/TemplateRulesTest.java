/*
 * Unit checks of template assembly that need no node. DynamicAnalysis parses the annotations on
 * the Templates methods and executes them with argument arrays, Jexl3Util.toStr rewrites
 * placeholders into expression syntax, and DynamicExecuteResult fills "?" marks with values.
 * Templates is never turned into a bean; its methods are reached only by reflection.
 */
package cn.bradevik.test;

import cn.bradevik.elasticsearch.annotation.dsl.DslParams;
import cn.bradevik.elasticsearch.annotation.dsl.dynamic.Dynamic;
import cn.bradevik.elasticsearch.annotation.dsl.dynamic.condition.DynamicCondition;
import cn.bradevik.elasticsearch.annotation.dsl.sql.DslWithSql;
import cn.bradevik.elasticsearch.annotation.dsl.sql.condition.SqlCondition;
import cn.bradevik.elasticsearch.constant.enumeration.DyanmicType;
import cn.bradevik.elasticsearch.dynamic.DynamicAnalysis;
import cn.bradevik.elasticsearch.dynamic.DynamicExecuteResult;
import cn.bradevik.elasticsearch.jexl.Jexl3Util;
import cn.bradevik.elasticsearch.repository.ElasticSearchRepository;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TemplateRulesTest {

    interface Templates extends ElasticSearchRepository<Object> {
        /**
         * Referenced as $LIMIT and rendered as the quoted string '9'.
         */
        String LIMIT = "9";

        @DslWithSql(value = "select * from t", conditions = {@SqlCondition("a = #{:0}"), @SqlCondition("b in (#{:1})"),
                @SqlCondition(value = "c = #{:c.name}", splicing = "or"), @SqlCondition(value = "d = #{$LIMIT}", appendWhere = false)})
        void sql(String a, List<Integer> b, @DslParams("c") Map<String, Object> c);

        /**
         * Base text joined by ","; each condition carries ";", and b also sets
         * appendDynamicSplicing = false.
         */
        @Dynamic(value = "{\"a\":#{:0}", splicing = ",", conditions = {@DynamicCondition(value = "\"b\":#{:1}", splicing = ";", appendDynamicSplicing = false),
                @DynamicCondition(value = "\"c\":#{:2}", splicing = ";")})
        void dsl(Integer a, Integer b, Integer c);
    }

    @Test
    void conditionsAreJoinedOnlyWhenAllTheirValuesArePresent() throws Exception {
        DynamicAnalysis analysis = new DynamicAnalysis();
        java.lang.reflect.Method sql = Templates.class.getMethod("sql", String.class, List.class, Map.class);
        Map<String, Object> c = Collections.singletonMap("name", "it's");
        // Worked case: "x" becomes 'x', the list becomes 1,2, and "it's" becomes 'it''s' with its
        // quote doubled. c is joined by "or", and the constant gives d = '9'.
        assertEquals("select * from t where a = 'x' and b in (1,2) or c = 'it''s' and d = '9'",
                analysis.analysisWithSql(Templates.class, sql).execute(new Object[]{"x", Arrays.asList(1, 2), c}).getStrResult());
        // a and c are null, so their conditions are left out; b becomes the first condition after
        // "where", and d still follows with "and".
        assertEquals("select * from t where b in (1) and d = '9'",
                analysis.analysisWithSql(Templates.class, sql).execute(new Object[]{null, Arrays.asList(1), null}).getStrResult());

        java.lang.reflect.Method dsl = Templates.class.getMethod("dsl", Integer.class, Integer.class, Integer.class);
        // With every value present, both joins use ";".
        assertEquals("{\"a\":1;\"b\":2;\"c\":3", analysis.analysis(Templates.class, dsl).execute(new Object[]{1, 2, 3}).getStrResult());
        // With b null, c is joined by "," from @Dynamic instead of its own ";".
        assertEquals("{\"a\":1,\"c\":3", analysis.analysis(Templates.class, dsl).execute(new Object[]{1, null, 3}).getStrResult());
    }

    @Test
    void expressionsAndPlaceholders() {
        // Trace: :name becomes _params['name'], :0 becomes _params[':0'], $MAX becomes
        // _constants['MAX'] and :user.name becomes _params['user']['name']; operators and the
        // literal 1.5 pass through unchanged.
        assertEquals("_params['name'] + _params[':0'] + _constants['MAX'] + _params['user']['name'] * 1.5",
                Jexl3Util.toStr(":name + :0 + $MAX + :user.name * 1.5"));
        // For SQL, a string is quoted with its inner quote doubled and a number stays bare; the
        // third "?" has no value and becomes ''.
        assertEquals("a='x''y' and b=1 and c=''", new DynamicExecuteResult(DyanmicType.SQL,
                new StringBuilder("a=? and b=? and c=?"), Arrays.asList("x'y", 1)).getStrResult());
        // For DSL, "x" replaces the mark as-is inside the existing quotes, and the surplus value
        // "extra" is ignored.
        assertEquals("{\"a\":\"x\"}", new DynamicExecuteResult(DyanmicType.DSL,
                new StringBuilder("{\"a\":\"?\"}"), Arrays.asList("x", "extra")).getStrResult());
    }
}
