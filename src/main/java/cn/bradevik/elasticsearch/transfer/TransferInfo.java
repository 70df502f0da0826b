/*
 * Holds one record of an index transfer and converts it to and from its stored form. The map
 * constructor fills fields from a document's source map, and xContentBuilder writes the fields
 * back out as a JSON object. The annotations mark rowId as the primary id, className and
 * transferVersion as keyword fields with DslSearch, and createTime as the ascending sort field
 * with a second-resolution date format. Lombok generates getters, chained setters, equals,
 * hashCode and toString.
 */
package cn.bradevik.elasticsearch.transfer;

import cn.bradevik.elasticsearch.annotation.document.field.FieldMapping;
import cn.bradevik.elasticsearch.annotation.document.field.MappingParameters;
import cn.bradevik.elasticsearch.annotation.dsl.es.DslSearch;
import cn.bradevik.elasticsearch.annotation.dsl.es.DslSortOrder;
import cn.bradevik.elasticsearch.constant.enumeration.FieldType;
import cn.bradevik.elasticsearch.exception.GlobalSystemException;
import cn.bradevik.elasticsearch.util.date.LocalDateTimeUtils;
import cn.bradevik.elasticsearch.util.date.enumeration.DateFormatEnum;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.search.sort.SortOrder;

@Getter
@Setter
@Accessors(chain = true)
@ToString
@EqualsAndHashCode
public class TransferInfo {

    @FieldMapping(primaryId = true, type = FieldType.Keyword)
    private String rowId;

    private Boolean transfer;
    private Boolean updateAlias;
    private String indexName;
    private String upIndexName;
    @DslSearch
    @FieldMapping(type = FieldType.Keyword)
    private String className;
    private Integer version;
    private String upgradeVersion;
    @DslSearch
    @FieldMapping(type = FieldType.Keyword)
    private String transferVersion;
    private String desc;
    @DslSortOrder(SortOrder.ASC)
    @FieldMapping(mappingParameters = @MappingParameters(format = "yyyy-MM-dd HH:mm:ss"))
    private LocalDateTime createTime;

    /**
     * Reads a stored document. Each string field is set only when its key is present, and it goes
     * through String.valueOf, so a present key that holds null becomes the text "null".
     * transferVersion, desc and createTime are not read here and stay null.
     */
    public TransferInfo(String rowId,Map<String,Object> sourceAsMap){
        this.rowId = rowId;
        if (sourceAsMap.containsKey("indexName")){
            this.indexName = String.valueOf(sourceAsMap.get("indexName"));
        }
        if (sourceAsMap.containsKey("upIndexName")){
            this.upIndexName = String.valueOf(sourceAsMap.get("upIndexName"));
        }
        if (sourceAsMap.containsKey("className")){
            this.className = String.valueOf(sourceAsMap.get("className"));
        }
        if (sourceAsMap.containsKey("upgradeVersion")){
            this.upgradeVersion = String.valueOf(sourceAsMap.get("upgradeVersion"));
        }
        // A missing "transfer" key yields false and a missing or null "version" stays null; a
        // non-numeric "version" throws NumberFormatException.
        this.transfer = Boolean.parseBoolean(String.valueOf(sourceAsMap.get("transfer")));
        this.version = Objects.isNull(sourceAsMap.get("version")) ? null : Integer.parseInt(String.valueOf(sourceAsMap.get("version")));
    }

    public TransferInfo(){}

    /**
     * Builds the JSON document for this record. String fields are written only when they are not
     * blank, so null, empty and whitespace-only values leave their key out.
     */
    public XContentBuilder xContentBuilder(String rowId) {
        try {
            XContentBuilder xContentBuilder = XContentFactory.jsonBuilder().startObject();
            // The argument is used only when the field is blank. For example, a rowId of "" on the
            // object with "abc" passed writes "abc".
            xContentBuilder.field("rowId", StringUtils.defaultIfBlank(this.rowId, rowId));
            if (StringUtils.isNotBlank(this.indexName)) {
                xContentBuilder.field("indexName", this.indexName);
            }
            if (StringUtils.isNotBlank(this.upIndexName)) {
                xContentBuilder.field("upIndexName", this.upIndexName);
            }
            if (StringUtils.isNotBlank(this.className)) {
                xContentBuilder.field("className", this.className);
            }
            if (StringUtils.isNotBlank(this.upgradeVersion)) {
                xContentBuilder.field("upgradeVersion", this.upgradeVersion);
            }
            if (StringUtils.isNotBlank(this.transferVersion)) {
                xContentBuilder.field("transferVersion", this.transferVersion);
            }
            if (StringUtils.isNotBlank(this.desc)) {
                xContentBuilder.field("desc", this.desc);
            }
            // transfer and version are written even when null, which emits a JSON null for that
            // key.
            xContentBuilder.field("transfer", this.transfer);
            xContentBuilder.field("version", this.version);
            // createTime is always the moment of the call, not the field's value, so every rebuilt
            // document gets a fresh time.
            xContentBuilder.field("createTime", LocalDateTimeUtils.nowTime(DateFormatEnum.YYYY_MM_DD_HH_MM_SS));
            return xContentBuilder.endObject();
        } catch (IOException ex) {
            // GlobalSystemException must be unchecked because the method declares no throws, so
            // callers see no IOException.
            throw new GlobalSystemException(ex);
        }
    }
}
