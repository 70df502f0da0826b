package cn.bradevik.elasticsearch.model.jpa;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * between 的参数: 大于 gt, 小于等于 lte
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class JpaBetween {

    private Object gt;

    private Object lte;
}
