/*
 * Query whose @DslIndex names both Book and Magazine for one author search field.
 */
package cn.bradevik.test.app;

import cn.bradevik.elasticsearch.annotation.dsl.DslIndex;
import cn.bradevik.elasticsearch.annotation.dsl.es.DslSearch;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
@DslIndex({Book.class, Magazine.class})
public class LibraryQuery {

    @DslSearch
    private String author;
}
