/*
 * Shared engine for SQL and @Dynamic templates: the main template, already compiled to Analysis
 * steps, is run against the call's arguments, then each condition is run in order and appended
 * only if it runs without error. Text and values from all pieces go into a DynamicExecuteResult
 * whose type comes from the subclass. Subclasses register their conditions from the constructor
 * through addCondition.
 */
package cn.bradevik.elasticsearch.dynamic;

import cn.bradevik.elasticsearch.constant.enumeration.DyanmicType;
import cn.bradevik.elasticsearch.exception.GlobalSystemException;
import cn.bradevik.elasticsearch.jexl.Jexl3Analysis;
import cn.bradevik.elasticsearch.jexl.Jexl3Execute;
import cn.bradevik.elasticsearch.jexl.analysis.Analysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.apache.commons.jexl3.JexlException;

/**
 * 动态语句的公共解析: 主语句必须全部有值, 条件只有全部有值时才拼接
 */
public abstract class AbstractAnalysisDetail {

    /**
     * Constant values passed to every run alongside the arguments.
     */
    private final Map<String, Object> constantParams;

    private final List<String> parameterNames;

    private final List<Analysis> analyses;

    private final List<Condition> conditions = new ArrayList<>();

    protected AbstractAnalysisDetail(Map<String, Object> constantParams, List<String> parameterNames, List<Analysis> analyses) {
        this.constantParams = constantParams;
        this.parameterNames = parameterNames;
        this.analyses = analyses;
    }

    protected abstract DyanmicType type();

    /**
     * firstPrefix 用于第一个拼接的条件, prefix 用于其他的条件
     */
    protected void addCondition(String value, String firstPrefix, String prefix) {
        // Each condition template is compiled once here and reused for every call.
        conditions.add(new Condition(new Jexl3Analysis(value).compile(), firstPrefix, prefix));
    }

    public DynamicExecuteResult execute(Object[] args) {
        // 参数按名称和 :下标 两种方式存放
        Map<String, Object> params = new HashMap<>(parameterNames.size() * 4);
        // args must have at least as many entries as parameterNames. For parameters (author,
        // views) the map holds author, views, :0 and :1.
        for (int i = 0; i < parameterNames.size(); i++) {
            params.put(parameterNames.get(i), args[i]);
            params.put(":" + i, args[i]);
        }
        // Errors in the main template are not caught, so a failure there fails the whole call.
        Jexl3Execute execute = run(analyses, params);
        StringBuilder str = execute.getStr();
        // Copied into a new list so condition values follow the main ones, in the same order as
        // their text.
        List<Object> values = new ArrayList<>(execute.getValues());
        // first stays true until a condition is actually appended, so if the first of two
        // conditions fails, the second gets firstPrefix.
        boolean first = true;
        for (Condition condition : conditions) {
            Jexl3Execute conditionExecute;
            try {
                // Each condition runs in its own Jexl3Execute, so a failed one leaves no partial
                // text or values behind.
                conditionExecute = run(condition.analyses, params);
            } catch (GlobalSystemException | JexlException e) {
                // 条件中有值为空, 不拼接
                continue;
            }
            str.append(first ? condition.firstPrefix : condition.prefix).append(conditionExecute.getStr());
            values.addAll(conditionExecute.getValues());
            first = false;
        }
        return new DynamicExecuteResult(type(), str, values);
    }

    private Jexl3Execute run(List<Analysis> analyses, Map<String, Object> params) {
        Jexl3Execute jexl3Execute = new Jexl3Execute(params, constantParams);
        analyses.forEach(analysis -> analysis.execute(jexl3Execute));
        return jexl3Execute;
    }

    @AllArgsConstructor
    private static class Condition {
        private final List<Analysis> analyses;
        private final String firstPrefix;
        private final String prefix;
    }
}
