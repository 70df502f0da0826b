/*
 * Second document type, for index "magazine" with no alias and no primary-id field. Its repository
 * interface is nested in the entity class.
 */
package cn.bradevik.test.app;

import cn.bradevik.elasticsearch.annotation.document.IndexDescription;
import cn.bradevik.elasticsearch.annotation.document.field.FieldMapping;
import cn.bradevik.elasticsearch.constant.enumeration.FieldType;
import cn.bradevik.elasticsearch.repository.ElasticSearchRepository;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
@IndexDescription(value = "magazine", version = 1, upgradeVersion = "")
public class Magazine {

    /**
     * A keyword author, like Book's, so LibraryQuery's author clause applies to both.
     */
    @FieldMapping(type = FieldType.Keyword)
    private String author;

    private String title;

    public interface MagazineRepository extends ElasticSearchRepository<Magazine> {
    }
}
