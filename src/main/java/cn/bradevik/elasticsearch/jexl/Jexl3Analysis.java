/*
 * Splits a template into literal text pieces and trimmed #{...} expression pieces, kept in source
 * order for later evaluation.
 */
package cn.bradevik.elasticsearch.jexl;

import cn.bradevik.elasticsearch.jexl.analysis.Analysis;
import cn.bradevik.elasticsearch.jexl.analysis.impl.TxtAnalysis;
import cn.bradevik.elasticsearch.jexl.analysis.impl.VariableAnalysis;

import java.util.ArrayList;
import java.util.List;

/**
 * 把模板编译成解析列表: 文本为 TxtAnalysis, 每个 #{expr} 为 VariableAnalysis
 */
public class Jexl3Analysis {

    private static final String START = "#{";

    private static final String END = "}";

    private final String template;

    public Jexl3Analysis(String template) {
        this.template = template;
    }

    public List<Analysis> compile() {
        List<Analysis> analyses = new ArrayList<>();
        int index = 0;
        int start;
        while ((start = template.indexOf(START, index)) >= 0) {
            // The first } after #{ closes it, so an expression cannot contain }; a #{ with no
            // closing } ends the scan, and the rest stays literal text.
            int end = template.indexOf(END, start + START.length());
            if (end < 0) {
                break;
            }
            if (start > index) {
                analyses.add(new TxtAnalysis(template.substring(index, start)));
            }
            // Expression text is trimmed, e.g. "#{ :words }" gives ":words".
            analyses.add(new VariableAnalysis(template.substring(start + START.length(), end).trim()));
            index = end + END.length();
        }
        if (index < template.length()) {
            analyses.add(new TxtAnalysis(template.substring(index)));
        }
        return analyses;
    }
}
