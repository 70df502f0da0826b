package cn.bradevik.test.app;

import cn.bradevik.elasticsearch.annotation.EnablePaodingRoseElasticSearch;
import cn.bradevik.elasticsearch.request.PaodingRequestOptions;
import cn.bradevik.test.EsTestSupport;

import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnablePaodingRoseElasticSearch(mapperLocations = "classpath*:mapper/*.xml")
public class AppConfig {

    @Bean
    public RestHighLevelClient restHighLevelClient() {
        // The shared node's client; tests reach the same node through EsTestSupport.
        return EsTestSupport.client();
    }

    @Bean
    public PaodingRequestOptions slowRequestOptions() {
        // The name "slow" is what @ElasticSearchConfig(requestOptions = "slow") looks up, and the
        // header value lets a test see which options were active.
        return new PaodingRequestOptions("slow", RequestOptions.DEFAULT.toBuilder().addHeader("X-Opaque-Id", "slow").build());
    }

    @Bean
    public BookService bookService(BookRepository bookRepository) {
        return new BookService(bookRepository);
    }
}
