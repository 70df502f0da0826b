/*
 * Holds a literal DSL fragment that needs no evaluation; execute passes it unchanged to setStr,
 * and toString returns the same text.
 */
package cn.bradevik.elasticsearch.jexl.analysis.impl;

import cn.bradevik.elasticsearch.jexl.Jexl3Execute;
import cn.bradevik.elasticsearch.jexl.analysis.Analysis;
import lombok.Data;

/**
 * @description:
 * 直接是要拼接的 DSL，
 * 直接拼接 原始的DSL 即可
 */
@Data
public class TxtAnalysis implements Analysis {

    private final String txt;

    public TxtAnalysis(String txt) {
        this.txt = txt;
    }

    @Override
    public String toString() {
        return txt;
    }

    @Override
    public void execute(Jexl3Execute jexl3Execute) {
        jexl3Execute.setStr(txt);
    }
}
