/*
 * Holds one page of search results: the hits, the hit count with its exact-or-lower-bound
 * relation, the searchAfter values for fetching the next page, and how many documents were skipped
 * before this page. Lombok generates accessors and chained setters. The two methods below replace
 * the generated total handling so that the skip count is added into the total.
 */
package cn.bradevik.elasticsearch.model.page;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.apache.lucene.search.TotalHits;

@Data
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class PageResponse<T> {

    /**
     * 获取下一页的参数信息
     */
    private Object[] searchAfter;

    /**
     * 总条数
     */
    private long total;

    /**
     * 累计跳过的数量
     */
    private int skipTotal;

    /**
     * 关系
     */
    private TotalHits.Relation relation;

    /**
     * 具体内容
     */
    private List<T> data;

    public PageResponse(Object[] searchAfter, long total, TotalHits.Relation relation, List<T> data) {
        this.searchAfter = searchAfter;
        this.total = total;
        this.relation = relation;
        this.data = data;
    }

    public PageResponse(Object[] searchAfter, long total, List<T> data) {
        this.searchAfter = searchAfter;
        this.total = total;
        this.data = data;
    }

    public PageResponse(long total, List<T> data) {
        this.total = total;
        this.data = data;
    }

    /**
     * A null totalHits gives a total of 0 and clears the relation.
     */
    public PageResponse<T> setTotal(TotalHits totalHits) {
        total = Objects.isNull(totalHits) ? 0 : totalHits.value;
        relation = Objects.isNull(totalHits) ? null : totalHits.relation;
        return this;
    }

    /**
     * Reports the count from the start of the whole result set. For example, total 500 with
     * skipTotal 10000 returns 10500.
     */
    public long getTotal() {
        return total + skipTotal;
    }
}
