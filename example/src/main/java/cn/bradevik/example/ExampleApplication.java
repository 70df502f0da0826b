/*
 * Spring configuration and entry point for the example: it supplies the REST client and the
 * service bean, and @EnablePaodingRoseElasticSearch registers repository proxies and loads the
 * mapper XML. main then publishes three articles, prints the result of each query style and reads
 * back an ingest pipeline.
 */
package cn.bradevik.example;

import cn.bradevik.elasticsearch.annotation.EnablePaodingRoseElasticSearch;
import cn.bradevik.elasticsearch.model.es.PutPipeline;
import cn.bradevik.elasticsearch.model.page.PageRequest;
import cn.bradevik.elasticsearch.template.ElasticSearchRestTemplate;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Starts against Elasticsearch on 127.0.0.1 (port from -Des.port, default 9200), writes a few
 * articles and runs each kind of query once.
 */
@Configuration
@EnablePaodingRoseElasticSearch(mapperLocations = "classpath*:mapper/*.xml")
public class ExampleApplication {

    @Bean
    public RestHighLevelClient restHighLevelClient() {
        // Integer.getInteger reads the system property es.port and falls back to 9200 when it is
        // absent or not a number.
        return new RestHighLevelClient(RestClient.builder(new HttpHost("127.0.0.1", Integer.getInteger("es.port", 9200), "http")));
    }

    @Bean
    public ArticleService articleService(ArticleRepository articleRepository) {
        // Registered as a bean so container-applied advice can wrap publish; an instance made with
        // new outside the container gets no advice.
        return new ArticleService(articleRepository);
    }

    public static void main(String[] args) {
        // try-with-resources closes the context, and with it the beans, when main ends.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleApplication.class)) {
            ArticleRepository articles = context.getBean(ArticleRepository.class);
            context.getBean(ArticleService.class).publish(Arrays.asList(
                    new Article("a1", "alice", "Repositories as interfaces", 12),
                    new Article("a2", "alice", "Upgrading an index", 40),
                    new Article("a3", "bob", "Interfaces everywhere", 7)));

            // Page 1 with size 10 starts at offset 0; the Article with only author set acts as the
            // query object.
            System.out.println("query object page: " + articles.findForPage(new Article().setAuthor("alice"), new PageRequest(1, 10)));
            System.out.println("derived method:    " + articles.findByAuthorAndViewsGreaterThan("alice", 20));
            System.out.println("@Dynamic:          " + articles.searchTitle("interfaces"));
            System.out.println("@DslWithSql:       " + articles.sql("alice", 10));
            System.out.println("@DslWithMybatis:   " + articles.mybatis("bob"));

            ElasticSearchRestTemplate template = context.getBean(ElasticSearchRestTemplate.class);
            template.putPipeline(new PutPipeline("example", "an empty pipeline", new ArrayList<>()));
            // Reads back the pipeline stored above and prints the first entry of the returned list
            // as a map.
            System.out.println("pipeline:          " + template.getPipeline("example").get(0).getConfigAsMap());
        }
    }
}
