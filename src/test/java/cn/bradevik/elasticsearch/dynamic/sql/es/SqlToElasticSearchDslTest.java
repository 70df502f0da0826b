/*
 * Tests SqlToElasticSearchDsl.toSearchRequest by comparing the SearchRequest it builds with one
 * written by hand. One test fixes how a supported select maps: the backticked index, the column
 * list to fetchSource includes, WHERE to nested bool queries and ORDER BY to field sorts. The
 * other feeds statements outside the supported subset and expects GlobalSystemException for each.
 */
package cn.bradevik.elasticsearch.dynamic.sql.es;

import cn.bradevik.elasticsearch.exception.GlobalSystemException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.Arrays;

import static org.elasticsearch.index.query.QueryBuilders.boolQuery;
import static org.elasticsearch.index.query.QueryBuilders.existsQuery;
import static org.elasticsearch.index.query.QueryBuilders.matchAllQuery;
import static org.elasticsearch.index.query.QueryBuilders.rangeQuery;
import static org.elasticsearch.index.query.QueryBuilders.termQuery;
import static org.elasticsearch.index.query.QueryBuilders.termsQuery;
import static org.elasticsearch.index.query.QueryBuilders.wildcardQuery;
import static org.elasticsearch.search.sort.SortBuilders.fieldSort;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SqlToElasticSearchDslTest {

    @Test
    void convertsSelectToSearchRequest() {
        // 'on''line' unescapes to on'line; in LIKE, _ becomes ?, % becomes *, and a literal * is
        // escaped, so Bei_ing%* turns into Bei?ing*\*.
        SearchRequest request = SqlToElasticSearchDsl.toSearchRequest("select name, user.age from `my-index`"
                + " where status = 'on''line' and (age > 18 or not (city like 'Bei_ing%*')) and tag in ('a', 'b')"
                + " and code <> 3 and type not in (1, 2) and price between 1.5 and 9 and deleted is null and mark is not null"
                + " order by age desc, name");
        // Top-level AND terms become must clauses in source order; the OR group becomes a nested
        // bool with should clauses and minimumShouldMatch 1; NOT, <>, NOT IN and IS NULL each
        // become a nested bool with mustNot; BETWEEN becomes gte/lte with 1.5 kept as BigDecimal
        // and 9 as an int.
        QueryBuilder query = boolQuery()
                .must(termQuery("status", "on'line"))
                .must(boolQuery().minimumShouldMatch(1)
                        .should(rangeQuery("age").gt(18))
                        .should(boolQuery().mustNot(wildcardQuery("city", "Bei?ing*\\*"))))
                .must(termsQuery("tag", Arrays.asList("a", "b")))
                .must(boolQuery().mustNot(termQuery("code", 3)))
                .must(boolQuery().mustNot(termsQuery("type", Arrays.asList(1, 2))))
                .must(rangeQuery("price").gte(new BigDecimal("1.5")).lte(9))
                .must(boolQuery().mustNot(existsQuery("deleted")))
                .must(existsQuery("mark"));
        SearchSourceBuilder expected = new SearchSourceBuilder().query(query)
                .sort(fieldSort("age").order(SortOrder.DESC))
                .sort(fieldSort("name").order(SortOrder.ASC))
                .fetchSource(new String[]{"name", "user.age"}, null);
        assertArrayEquals(new String[]{"my-index"}, request.indices());
        assertEquals(expected, request.source());

        // 无 WHERE / 列清单为 * 时: match_all, 不过滤 _source
        assertEquals(new SearchSourceBuilder().query(matchAllQuery()), SqlToElasticSearchDsl.toSearchRequest("select * from logs").source());
    }

    @Test
    void rejectsUnsupportedSql() {
        // Covers non-select statements, multiple statements, an empty WHERE, joins, subqueries,
        // grouping, LIMIT, functions, a literal on the left and REGEXP.
        String[] unsupported = {
                "delete from t where a = 1",
                "select * from t; select * from u",
                "select * from t where",
                "select * from a join b on a.id = b.id",
                "select * from a, b",
                "select * from t where id in (select id from u)",
                "select a, count(*) from t group by a",
                "select * from t limit 10",
                "select * from t where upper(name) = 'A'",
                "select * from t where 1 = a",
                "select * from t where a regexp 'x'",
        };
        for (String sql : unsupported) {
            // The SQL is the assertion message, so a failure names the statement that slipped
            // through.
            assertThrows(GlobalSystemException.class, () -> SqlToElasticSearchDsl.toSearchRequest(sql), sql);
        }
    }
}
