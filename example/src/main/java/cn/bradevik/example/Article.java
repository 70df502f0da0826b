/*
 * Elasticsearch document for the example index; Lombok's chained setters let one instance also
 * serve as a query object, with author marked for search and views for descending sort.
 */
package cn.bradevik.example;

import cn.bradevik.elasticsearch.annotation.document.IndexDescription;
import cn.bradevik.elasticsearch.annotation.document.field.FieldMapping;
import cn.bradevik.elasticsearch.annotation.dsl.es.DslSearch;
import cn.bradevik.elasticsearch.annotation.dsl.es.DslSortOrder;
import cn.bradevik.elasticsearch.constant.enumeration.FieldType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import org.elasticsearch.search.sort.SortOrder;

/**
 * The entity; it is also its own query object (@DslSearch, @DslSortOrder).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
@IndexDescription(value = "article", alias = "articles", version = 1, upgradeVersion = "")
public class Article {

    /**
     * Marked as primaryId; ReturnDetail picks the first declared field carrying this flag.
     */
    @FieldMapping(primaryId = true, type = FieldType.Keyword)
    private String id;

    @DslSearch
    @FieldMapping(type = FieldType.Keyword)
    private String author;

    private String title;

    @DslSortOrder(SortOrder.DESC)
    private Integer views;
}
