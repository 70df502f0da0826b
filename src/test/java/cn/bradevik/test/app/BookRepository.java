/*
 * Book repository built by the library at runtime from this interface. It mixes methods whose
 * names describe the query, methods driven by templates (@Dynamic DSL and SQL, @DslWithSql,
 * @DslWithMybatis) and one method with per-call settings. The tests in this document call
 * dslByAuthor, dynamicSql, sqlSearch, mybatisByAuthor and findByAuthor, plus the inherited insert
 * and findAll.
 */
package cn.bradevik.test.app;

import cn.bradevik.elasticsearch.annotation.ElasticSearchConfig;
import cn.bradevik.elasticsearch.annotation.dsl.DslParams;
import cn.bradevik.elasticsearch.annotation.dsl.dynamic.Dynamic;
import cn.bradevik.elasticsearch.annotation.dsl.dynamic.condition.DynamicCondition;
import cn.bradevik.elasticsearch.annotation.dsl.jpa.JpaSearch;
import cn.bradevik.elasticsearch.annotation.dsl.mybatis.DslWithMybatis;
import cn.bradevik.elasticsearch.annotation.dsl.sql.DslWithSql;
import cn.bradevik.elasticsearch.annotation.dsl.sql.condition.SqlCondition;
import cn.bradevik.elasticsearch.constant.enumeration.DyanmicType;
import cn.bradevik.elasticsearch.constant.enumeration.SearchKeyword;
import cn.bradevik.elasticsearch.model.page.PageRequest;
import cn.bradevik.elasticsearch.model.page.PageResponse;
import cn.bradevik.elasticsearch.repository.ElasticSearchRepository;

import java.util.List;
import java.util.Optional;

public interface BookRepository extends ElasticSearchRepository<Book> {

    /**
     * Read by the DSL template as $TEMPLATE_SHELF and used by TemplateQueryTest when inserting.
     */
    String TEMPLATE_SHELF = "tpl-shelf";

    List<Book> findByAuthorAndPriceGreaterThan(String author, Double price);

    List<Book> findByAuthorOrPrice(String author, Double price);

    PageResponse<Book> findByTitleLike(String title, PageRequest page);

    /**
     * The annotation sends the parameter "words" to the title field with MATCH.
     */
    @JpaSearch(value = "title", searchKeyword = SearchKeyword.MATCH)
    Book findByTitle(String words);

    Optional<Book> findByAuthorAndPrice(String author, Double price);

    List<Book> findByPriceBetween(Object between);

    List<Book> findByAuthorIn(Object authors);

    List<Book> findByTitleNotLike(String title);

    List<Book> findByShelfIsNullAndAuthor(String author);

    List<Book> findByTitleStartingWithOrTitleEndingWithOrTitleRegex(String prefix, String suffix, String pattern);

    @Dynamic("{\"query\":{\"bool\":{\"must\":[{\"term\":{\"author\":\"#{:author}\"}},{\"term\":{\"shelf\":\"#{$TEMPLATE_SHELF}\"}},"
            + "{\"terms\":{\"price\":[#{:1}]}}]}},\"sort\":[{\"price\":\"desc\"}]}")
    List<Book> dslByAuthor(@DslParams("author") String author, List<Double> prices);

    /**
     * SQL template; a condition is added only when its value is present, price joined by " and "
     * and title by " or ".
     */
    @Dynamic(value = "select * from books where author = #{:author}", type = DyanmicType.SQL, splicing = " and ",
            conditions = {@DynamicCondition(value = "price >= #{:min}", splicing = " and "), @DynamicCondition(value = "title like #{:title}", splicing = " or ")})
    List<Book> dynamicSql(@DslParams("author") String author, @DslParams("min") Double min, @DslParams("title") String title);

    /**
     * Each condition is dropped when its value is null, and the PageRequest argument pages the
     * result.
     */
    @DslWithSql(value = "select * from books", conditions = {@SqlCondition("author = #{:author}"), @SqlCondition("price > #{:min}"), @SqlCondition("shelf = #{:shelf}")})
    PageResponse<Book> sqlSearch(@DslParams("author") String author, @DslParams("min") Double min, @DslParams("shelf") String shelf, PageRequest page);

    /**
     * Runs the statement "byAuthor" from namespace "book" in the mapper XML set in AppConfig.
     */
    @DslWithMybatis(nameSpace = "book", id = "byAuthor")
    List<Book> mybatisByAuthor(@DslParams("author") String author, @DslParams("title") String title, @DslParams("prices") List<Double> prices);

    /**
     * ElasticSearchConfigTest expects this to return all 10001 hits by scrolling 4000 at a time.
     */
    @ElasticSearchConfig(trackTotalHits = true, scrollSize = 4000)
    List<Book> findByAuthor(String author);
}
