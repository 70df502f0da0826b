/*
 * Repository interface with no code of its own; the library proxies it, and each method shows one
 * way to build a query: a method name, a @Dynamic template, a SQL template with conditions, or a
 * MyBatis statement.
 */
package cn.bradevik.example;

import cn.bradevik.elasticsearch.annotation.dsl.DslParams;
import cn.bradevik.elasticsearch.annotation.dsl.dynamic.Dynamic;
import cn.bradevik.elasticsearch.annotation.dsl.mybatis.DslWithMybatis;
import cn.bradevik.elasticsearch.annotation.dsl.sql.DslWithSql;
import cn.bradevik.elasticsearch.annotation.dsl.sql.condition.SqlCondition;
import cn.bradevik.elasticsearch.repository.ElasticSearchRepository;

import java.util.List;

public interface ArticleRepository extends ElasticSearchRepository<Article> {

    List<Article> findByAuthorAndViewsGreaterThan(String author, Integer views);

    @Dynamic("{\"query\":{\"match\":{\"title\":\"#{:words}\"}}}")
    List<Article> searchTitle(@DslParams("words") String words);

    /**
     * A condition is left out when evaluating its #{...} throws, so the SQL keeps only those that
     * resolve.
     */
    @DslWithSql(value = "select * from articles", conditions = {@SqlCondition("author = #{:author}"), @SqlCondition("views >= #{:views}")})
    List<Article> sql(@DslParams("author") String author, @DslParams("views") Integer views);

    @DslWithMybatis(nameSpace = "article", id = "byAuthor")
    List<Article> mybatis(@DslParams("author") String author);
}
