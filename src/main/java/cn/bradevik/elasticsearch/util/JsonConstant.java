/*
 * Shared fastjson2 writer context, built once when the class loads. It formats dates as yyyy-MM-dd
 * HH:mm:ss and writes map entries whose value is null.
 */
package cn.bradevik.elasticsearch.util;

import com.alibaba.fastjson2.JSONFactory;
import com.alibaba.fastjson2.JSONWriter;

public class JsonConstant {
    public static JSONWriter.Context DEFAULT_WRITE_CONTEXT;
        static {
            DEFAULT_WRITE_CONTEXT = JSONFactory.createWriteContext();
            DEFAULT_WRITE_CONTEXT.setDateFormat("yyyy-MM-dd HH:mm:ss");
            DEFAULT_WRITE_CONTEXT.config(JSONWriter.Feature.WriteMapNullValue,true);
        }
}
