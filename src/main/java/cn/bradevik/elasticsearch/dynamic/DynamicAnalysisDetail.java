/*
 * @Dynamic variant of the template engine: it registers the annotation's conditions and reports
 * the type the annotation declares, so the shared execute produces text of that type.
 */
package cn.bradevik.elasticsearch.dynamic;

import cn.bradevik.elasticsearch.annotation.dsl.dynamic.Dynamic;
import cn.bradevik.elasticsearch.annotation.dsl.dynamic.condition.DynamicCondition;
import cn.bradevik.elasticsearch.constant.enumeration.DyanmicType;
import cn.bradevik.elasticsearch.jexl.analysis.Analysis;

import java.util.List;
import java.util.Map;

/**
 * Dynamic 注解的解析结果
 */
public class DynamicAnalysisDetail extends AbstractAnalysisDetail {

    private final Dynamic dynamic;

    public DynamicAnalysisDetail(Map<String, Object> constantParams, List<String> parameterNames, List<Analysis> analyses, Dynamic dynamic) {
        super(constantParams, parameterNames, analyses);
        this.dynamic = dynamic;
        for (DynamicCondition condition : dynamic.conditions()) {
            // 第一个拼接的条件使用 Dynamic 的拼接语句
            addCondition(condition.value(), condition.appendDynamicSplicing() ? dynamic.splicing() : condition.splicing(), condition.splicing());
        }
    }

    @Override
    protected DyanmicType type() {
        return dynamic.type();
    }
}
