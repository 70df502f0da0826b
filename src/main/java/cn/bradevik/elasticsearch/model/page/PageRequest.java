/*
 * Paging parameters with defaults of page 1 and size 10, plus optional search-after values and
 * skip ranges.
 */
package cn.bradevik.elasticsearch.model.page;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * 分页参数, page 从 1 开始
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class PageRequest {

    private Integer page = 1;

    private Integer size = 10;

    /**
     * 上一页最后一条的排序值
     */
    private Object[] searchAfter;

    /**
     * 跳过的范围
     */
    private List<SkipPageModel> skipPage;

    /**
     * 跳过的范围中的条数
     */
    private int skipTotal;

    public PageRequest(Integer page, Integer size) {
        this.page = page;
        this.size = size;
    }

    public Integer getFrom() {
        // Offset of the first hit: page 3 with size 10 gives 20; a null page or size throws on
        // unboxing.
        return (page - 1) * size;
    }
}
