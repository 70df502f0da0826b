/*
 * Runs ingest pipelines through ElasticSearchRestTemplate: put, get by one or more ids, and
 * delete. A second put with an id that already exists is expected to leave the first definition in
 * place.
 */
package cn.bradevik.test;

import cn.bradevik.elasticsearch.model.es.PutPipeline;
import cn.bradevik.elasticsearch.template.ElasticSearchRestTemplate;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PipelineTest {

    @Test
    void putOnlyWhenNewGetAndDelete() {
        ElasticSearchRestTemplate template = EsTestSupport.app(ElasticSearchRestTemplate.class);
        template.putPipeline(new PutPipeline("p1", "first", new ArrayList<>()));
        // Same id "p1" with a new description; the assertion below shows it is not stored.
        template.putPipeline(new PutPipeline("p1", "second", new ArrayList<>()));
        template.putPipeline(new PutPipeline("p2", "other", new ArrayList<>()));
        assertEquals("first", template.getPipeline("p1").get(0).getConfigAsMap().get("description"));
        // Asking for several ids returns one entry per existing pipeline.
        assertEquals(2, template.getPipeline("p1", "p2").size());
        template.delPipeline("p1");
        // After the delete, a lookup yields an empty list rather than an error.
        assertTrue(template.getPipeline("p1").isEmpty());
    }
}
