/*
 * Mutable accumulator passed to each Analysis step in turn; steps append text with setStr and
 * collected values with setValue, reading arguments and constants from the two maps.
 */
package cn.bradevik.elasticsearch.jexl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * 执行解析时的上下文: 参数, 拼接的语句和收集的值
 */
@Getter
public class Jexl3Execute {

    private final Map<String, Object> params;

    private final Map<String, Object> constantParams;

    private final StringBuilder str = new StringBuilder();

    private final List<Object> values = new ArrayList<>();

    public Jexl3Execute(Map<String, Object> params, Map<String, Object> constantParams) {
        this.params = params;
        this.constantParams = constantParams;
    }

    /**
     * Appends rather than replaces, and returns this for chaining.
     */
    public Jexl3Execute setStr(String str) {
        this.str.append(str);
        return this;
    }

    public Jexl3Execute setValue(Object value) {
        this.values.add(value);
        return this;
    }
}
