/*
 * Spring configuration for the first migration stage. It declares Shelf, Crate and Tag with their
 * repositories and wires the shared node's client. Before and End run around the shelf mapping
 * creation and append whether the shelf index exists to the static HOOKS list, which
 * TransferStartupTest reads.
 */
package cn.bradevik.test.transfer.v1;

import cn.bradevik.elasticsearch.annotation.EnablePaodingRoseElasticSearch;
import cn.bradevik.elasticsearch.annotation.document.IndexDescription;
import cn.bradevik.elasticsearch.annotation.document.IndexSetting;
import cn.bradevik.elasticsearch.annotation.document.field.FieldMapping;
import cn.bradevik.elasticsearch.constant.enumeration.FieldType;
import cn.bradevik.elasticsearch.constant.enumeration.TransferType;
import cn.bradevik.elasticsearch.cycle.CreateMappingBefore;
import cn.bradevik.elasticsearch.cycle.CreateMappingEnd;
import cn.bradevik.elasticsearch.repository.ElasticSearchRepository;
import cn.bradevik.test.EsTestSupport;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** Version 1 of three entities: shelf and crate are upgraded to a new index later, tag gets a new field. */
@Configuration
@EnablePaodingRoseElasticSearch
public class TransferV1 {

    /**
     * Static and never cleared, so every V1 context started in the JVM appends to the same list.
     */
    public static final List<String> HOOKS = new ArrayList<>();

    @Bean
    public RestHighLevelClient restHighLevelClient() {
        return EsTestSupport.client();
    }

    /**
     * Shelf gets shards from a settings file, the alias "shelves" and both lifecycle hooks.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @IndexSetting(settingName = "transfer/shelf-settings.json")
    @IndexDescription(value = "shelf", alias = "shelves", version = 1, upgradeVersion = "",
            createMappingBefore = Before.class, createMappingEnd = End.class)
    public static class Shelf {
        @FieldMapping(primaryId = true, type = FieldType.Keyword)
        private String id;
        @FieldMapping(type = FieldType.Keyword)
        private String name;
    }

    /**
     * Crate declares TransferType.REINDEX; its name field has no explicit mapping.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @IndexDescription(value = "crate", alias = "crates", version = 1, upgradeVersion = "", transferType = TransferType.REINDEX)
    public static class Crate {
        @FieldMapping(primaryId = true, type = FieldType.Keyword)
        private String id;
        private String name;
    }

    /**
     * Tag has no alias and no id field.
     */
    @Data
    @IndexDescription(value = "tag", version = 1, upgradeVersion = "")
    public static class Tag {
        private String name;
    }

    public interface ShelfRepository extends ElasticSearchRepository<Shelf> {
    }

    public interface CrateRepository extends ElasticSearchRepository<Crate> {
    }

    public interface TagRepository extends ElasticSearchRepository<Tag> {
    }

    public static class Before implements CreateMappingBefore {
        @Override
        public void before(cn.bradevik.elasticsearch.template.ElasticSearchRestTemplate template) {
            // Records "before:" plus whether shelf exists; the test expects false.
            HOOKS.add("before:" + template.exists(new GetIndexRequest("shelf")));
        }
    }

    public static class End implements CreateMappingEnd {
        @Override
        public void end(cn.bradevik.elasticsearch.template.ElasticSearchRestTemplate template) {
            // Records "end:" plus whether shelf exists; the test expects true.
            HOOKS.add("end:" + template.exists(new GetIndexRequest("shelf")));
        }
    }
}
