/*
 * Evaluates one variable expression against the call's parameters and constants, and turns the
 * result into '?' placeholders whose values are registered on the Jexl3Execute in the same order.
 */
package cn.bradevik.elasticsearch.jexl.analysis.impl;

import cn.bradevik.elasticsearch.exception.GlobalSystemException;
import cn.bradevik.elasticsearch.jexl.Jexl3Execute;
import cn.bradevik.elasticsearch.jexl.Jexl3Util;
import cn.bradevik.elasticsearch.jexl.analysis.Analysis;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * @description:
 * 变量解析
 * #{name} 是一个参数解析
 */
@Data
@AllArgsConstructor
public class VariableAnalysis implements Analysis {

    private String variableStr;

    @Override
    public String toString() {
        return variableStr;
    }

    @Override
    public void execute(Jexl3Execute jexl3Execute) {
        // A null result throws GlobalSystemException naming the expression. Collections and arrays
        // other than byte[] expand to one '?' per non-null element, so [3, 5] gives '?,?' with
        // values 3 and 5, and NULL if none remain; byte[] and any other value become a single '?'.
        Object o = Jexl3Util.execute(jexl3Execute.getParams(), jexl3Execute.getConstantParams(), Jexl3Util.toStr(variableStr));
        if(Objects.nonNull(o)) {
            if (o instanceof Collection || (o.getClass().isArray() && o.getClass() != byte[].class)) {
                Collection<?> collection = Jexl3Util.asCollection(o);
                if(collection.isEmpty()){
                    jexl3Execute.setStr("NULL");
                } else {
                    collection.forEach(jexl3Execute::setValue);
                    jexl3Execute
                            .setStr(collection.stream().map(c -> "?").collect(Collectors.joining(",")));
                }
            } else {
                jexl3Execute
                        .setValue(o)
                        .setStr("?");
            }
        } else {
            throw new GlobalSystemException("{} value is empty", variableStr);
        }
    }


}
