/*
 * Lets publish run under @ElasticSearchConfig, whose advisor sets per-thread options and, with
 * openTransactional, holds writes in a BulkRequest until the method ends.
 */
package cn.bradevik.example;

import cn.bradevik.elasticsearch.annotation.ElasticSearchConfig;

import java.util.List;

import org.elasticsearch.action.support.WriteRequest;

public class ArticleService {

    private final ArticleRepository articleRepository;

    public ArticleService(ArticleRepository articleRepository) {
        this.articleRepository = articleRepository;
    }

    /**
     * All the inserts go in one bulk, sent when the method returns.
     */
    @ElasticSearchConfig(openTransactional = true, refreshPolicy = WriteRequest.RefreshPolicy.IMMEDIATE)
    public void publish(List<Article> articles) {
        // Each insert joins the pending bulk, and a failed item surfaces as GlobalSystemException
        // after the loop.
        articles.forEach(articleRepository::insert);
    }
}
