package cn.bradevik.test.app;

import cn.bradevik.elasticsearch.annotation.dsl.jpa.JpaSearch;
import cn.bradevik.elasticsearch.constant.enumeration.SearchKeyword;
import cn.bradevik.elasticsearch.model.page.PageRequest;
import cn.bradevik.elasticsearch.model.page.PageResponse;
import cn.bradevik.elasticsearch.repository.ElasticSearchRepository;

import java.util.List;
import java.util.Optional;

public interface BookRepository extends ElasticSearchRepository<Book> {

    List<Book> findByAuthorAndPriceGreaterThan(String author, Double price);

    List<Book> findByAuthorOrPrice(String author, Double price);

    PageResponse<Book> findByTitleLike(String title, PageRequest page);

    @JpaSearch(value = "title", searchKeyword = SearchKeyword.MATCH)
    Book findByTitle(String words);

    Optional<Book> findByAuthorAndPrice(String author, Double price);

    List<Book> findByPriceBetween(Object between);

    List<Book> findByAuthorIn(Object authors);

    List<Book> findByTitleNotLike(String title);
}
