/*
 * Ingest pipeline definition: id names the pipeline, and source renders description and processors
 * as the JSON body.
 */
package cn.bradevik.elasticsearch.model.es;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson2.JSON;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 管道
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PutPipeline {

    private String id;

    private String description;

    /**
     * 处理器, 例如 {"set": {"field": "a", "value": 1}}
     */
    private List<Map<String, Object>> processors = new ArrayList<>();

    public String source() {
        // LinkedHashMap keeps description before processors in the JSON; the id is left out of the
        // body.
        Map<String, Object> source = new LinkedHashMap<>();
        source.put("description", description);
        source.put("processors", processors);
        return JSON.toJSONString(source);
    }
}
