/*
 * Spring test configuration that enables the library's Elasticsearch repository support in AspectJ
 * advice mode and supplies its RestHighLevelClient from EsTestSupport. It declares three entities
 * whose @IndexDescription is at version 2, each with a repository interface typed on that entity.
 */
package cn.bradevik.test.transfer.v2;

import cn.bradevik.elasticsearch.annotation.EnablePaodingRoseElasticSearch;
import cn.bradevik.elasticsearch.annotation.document.IndexDescription;
import cn.bradevik.elasticsearch.annotation.document.field.FieldMapping;
import cn.bradevik.elasticsearch.annotation.document.field.parameters.Alias;
import cn.bradevik.elasticsearch.constant.enumeration.FieldType;
import cn.bradevik.elasticsearch.constant.enumeration.TransferType;
import cn.bradevik.elasticsearch.repository.ElasticSearchRepository;
import cn.bradevik.test.EsTestSupport;

import lombok.Data;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.context.annotation.AdviceMode;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** Version 2 of the entities of TransferV1, with CGLIB proxies. */
@Configuration
@EnablePaodingRoseElasticSearch(mode = AdviceMode.ASPECTJ)
public class TransferV2 {

    /**
     * Exposes the shared test client as the RestHighLevelClient bean for this context.
     */
    @Bean
    public RestHighLevelClient restHighLevelClient() {
        return EsTestSupport.client();
    }

    @Data
    @IndexDescription(value = "shelf", alias = "shelves", version = 2, upgradeVersion = "shelf_v2")
    public static class Shelf {
        @FieldMapping(primaryId = true, type = FieldType.Keyword)
        private String id;
        @FieldMapping(type = FieldType.Keyword)
        private String name;
        @FieldMapping(type = FieldType.Geo_Point)
        private String location;
        /**
         * Alias-typed mapping whose path targets the name field, so in the index label reads
         * name's values rather than holding data of its own.
         */
        @FieldMapping(type = FieldType.Alias, alias = @Alias(path = "name"))
        private String label;
    }

    /**
     * Unlike Shelf, which leaves transferType at its default, Crate sets TransferType.REINDEX
     * alongside upgradeVersion crate_v2.
     */
    @Data
    @IndexDescription(value = "crate", alias = "crates", version = 2, upgradeVersion = "crate_v2", transferType = TransferType.REINDEX)
    public static class Crate {
        @FieldMapping(primaryId = true, type = FieldType.Keyword)
        private String id;
        private String name;
    }

    @Data
    @IndexDescription(value = "tag", version = 2, upgradeVersion = "")
    public static class Tag {
        /**
         * Tag declares no field with primaryId = true, unlike Shelf and Crate.
         */
        private String name;
        private Integer weight;
    }

    public interface ShelfRepository extends ElasticSearchRepository<Shelf> {
    }

    public interface CrateRepository extends ElasticSearchRepository<Crate> {
    }

    public interface TagRepository extends ElasticSearchRepository<Tag> {
    }
}
