package cn.bradevik.elasticsearch.jexl.analysis;

import cn.bradevik.elasticsearch.jexl.Jexl3Execute;

/**
 * @description: 解析接口
 */
public interface Analysis {

    /**
     * @Description: 执行解析
     */
    void execute(Jexl3Execute jexl3Execute);
}
