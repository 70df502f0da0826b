/*
 * Declares CRUD and query operations for one entity type: insert, update, delete and lookup by id
 * (optionally with routing), and generic queries that return one result, a list or a PageResponse
 * page.
 */
package cn.bradevik.elasticsearch.repository;

import cn.bradevik.elasticsearch.model.page.PageRequest;
import cn.bradevik.elasticsearch.model.page.PageResponse;

import java.util.List;
import java.util.Optional;

public interface ElasticSearchRepository<T> {

    boolean insert(T entity);

    boolean updateById(T entity, boolean selective);

    boolean deleteById(String id);

    boolean deleteById(String id, String routing);

    Optional<T> findById(String id);

    Optional<T> findById(String id, String routing);

    <Q, R> Optional<R> findOne(Q query);

    <Q, R> List<R> findAll(Q query);

    <Q, R> PageResponse<R> findForPage(Q query, PageRequest pageRequest);
}
