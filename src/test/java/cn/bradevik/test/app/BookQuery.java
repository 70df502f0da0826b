/*
 * Criteria object for BookRepository.findAll: each annotated field maps to one search clause, and
 * chained setters allow new BookQuery().setAuthor(...). priceOrder sorts by price through the
 * Direction function.
 */
package cn.bradevik.test.app;

import cn.bradevik.elasticsearch.annotation.dsl.es.DslSearch;
import cn.bradevik.elasticsearch.annotation.dsl.es.DslSortOrder;
import cn.bradevik.elasticsearch.constant.enumeration.SearchKeyword;
import cn.bradevik.elasticsearch.constant.enumeration.SearchType;
import cn.bradevik.elasticsearch.function.DslSortOrderFunction;
import cn.bradevik.elasticsearch.model.es.EsRange;

import lombok.Data;
import lombok.experimental.Accessors;
import org.elasticsearch.search.sort.SortOrder;

@Data
@Accessors(chain = true)
public class BookQuery {

    /**
     * Tests use this for exact author filtering.
     */
    @DslSearch
    private String author;

    /**
     * Matches words against the "title" field as a should clause.
     */
    @DslSearch(value = "title", keyword = SearchKeyword.MATCH, searchType = SearchType.SHOULD)
    private String titleWords;

    /**
     * EsRange gives a range filter on price.
     */
    @DslSearch(keyword = SearchKeyword.RANGE, searchType = SearchType.FILTER)
    private EsRange price;

    @DslSearch(routing = true)
    private String shelf;

    @DslSortOrder(fieldName = "price", function = Direction.class)
    private String priceOrder;

    public static class Direction implements DslSortOrderFunction {
        @Override
        public SortOrder sort(Object value) {
            // Only the exact string "desc" sorts descending; null, "DESC" or "Desc" all give ASC.
            return "desc".equals(value) ? SortOrder.DESC : SortOrder.ASC;
        }
    }
}
