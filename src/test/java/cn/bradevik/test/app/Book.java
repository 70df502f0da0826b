/*
 * Document for index "book" with alias "books"; Lombok supplies accessors and constructors. The
 * FieldMapping annotations mark id as the primary id, shelf for routing, and two timestamps as
 * create and update times. The four-argument constructor leaves shelf and both timestamps null.
 */
package cn.bradevik.test.app;

import cn.bradevik.elasticsearch.annotation.document.IndexDescription;
import cn.bradevik.elasticsearch.annotation.document.field.FieldMapping;
import cn.bradevik.elasticsearch.annotation.document.field.MappingParameters;
import cn.bradevik.elasticsearch.constant.enumeration.FieldType;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@IndexDescription(value = "book", alias = "books", version = 1, upgradeVersion = "")
public class Book {

    /**
     * Tests look documents up and compare them by this id.
     */
    @FieldMapping(primaryId = true, type = FieldType.Keyword)
    private String id;

    @FieldMapping(type = FieldType.Keyword)
    private String author;

    private String title;

    private Double price;

    /**
     * BookQuery.shelf carries routing = true as well.
     */
    @FieldMapping(routing = true, type = FieldType.Keyword)
    private String shelf;

    /**
     * Dates are mapped with this pattern.
     */
    @FieldMapping(isCreateTime = true, mappingParameters = @MappingParameters(format = "yyyy-MM-dd HH:mm:ss"))
    private LocalDateTime createTime;

    @FieldMapping(isUpdateTime = true, mappingParameters = @MappingParameters(format = "yyyy-MM-dd HH:mm:ss"))
    private LocalDateTime updateTime;

    /**
     * Delegates with null shelf and timestamps, as most tests need no routing.
     */
    public Book(String id, String author, String title, Double price) {
        this(id, author, title, price, null, null, null);
    }
}
