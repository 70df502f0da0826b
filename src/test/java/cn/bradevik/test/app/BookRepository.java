package cn.bradevik.test.app;

import cn.bradevik.elasticsearch.repository.ElasticSearchRepository;

public interface BookRepository extends ElasticSearchRepository<Book> {
}
