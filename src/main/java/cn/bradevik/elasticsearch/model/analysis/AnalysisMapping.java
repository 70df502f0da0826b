/*
 * Writes an Elasticsearch mapping into a caller-supplied XContentBuilder, with one named object
 * for each reflected Java field. builder walks the field list and resolves each field's mapping
 * type from its Java type or from its FieldMapping annotation. It then hands the same builder to
 * the private writers for the type, the general parameters, geo_point and alias. Annotation
 * attributes use sentinel defaults (-1, Void.class, blank strings, empty arrays) that mean "omit".
 * A class-valued fields or properties attribute recurses through a new instance over that class's
 * declared fields, so nested mappings land inside the same builder.
 */
package cn.bradevik.elasticsearch.model.analysis;

import cn.bradevik.elasticsearch.annotation.document.field.FieldMapping;
import cn.bradevik.elasticsearch.annotation.document.field.MappingParameters;
import cn.bradevik.elasticsearch.annotation.document.field.parameters.Alias;
import cn.bradevik.elasticsearch.annotation.document.field.parameters.FieldData;
import cn.bradevik.elasticsearch.annotation.document.field.parameters.FieldDataFrequencyFilter;
import cn.bradevik.elasticsearch.annotation.document.field.parameters.GeoPoint;
import cn.bradevik.elasticsearch.annotation.document.field.parameters.IndexPrefixes;
import cn.bradevik.elasticsearch.constant.enumeration.FieldType;
import cn.bradevik.elasticsearch.exception.GlobalSystemException;
import cn.bradevik.elasticsearch.model.annotation.DefaultFieldMapping;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.springframework.core.annotation.AnnotationUtils;

public class AnalysisMapping {
    /**
     * Fields in the order they are written; the list is held by reference, not copied.
     */
    private final List<Field> entityDeclaredFields;

    public AnalysisMapping(List<Field> entityDeclaredFields) {
        this.entityDeclaredFields = entityDeclaredFields;
    }

    /**
     * Each field becomes a named object, so this must be called while the builder is inside an
     * open object; it opens and closes nothing around the loop itself.
     */
    public void builder(XContentBuilder xContentBuilder) throws IOException {
        for (Field field : entityDeclaredFields) {
            // Falling back to DefaultFieldMapping.INSTANCE means unannotated fields are still
            // mapped, and the rest of the loop never sees a null annotation.
            FieldMapping fieldMapping = Optional.ofNullable(field.getAnnotation(FieldMapping.class)).orElse(DefaultFieldMapping.INSTANCE);
            if (fieldMapping.ignore()) {
                continue;
            }
            // Date and LocalDateTime always map to date, whatever type the annotation names.
            boolean isDate = field.getType().equals(Date.class) || field.getType().equals(LocalDateTime.class);
            // Text survives only when type() returns null.
            FieldType esFieldType = FieldType.Text;
            if (isDate) {
                esFieldType = FieldType.Date;
            } else if (Objects.nonNull(fieldMapping.type())) {
                if (fieldMapping.type().equals(FieldType.Default)) {
                    // Derives the type from the simple class name, e.g. a java.lang.Long field
                    // gives "Long", then "long", then FieldType.Long; an unsupported type such as
                    // BigDecimal throws here.
                    esFieldType = getEsType(field.getType().getSimpleName());
                } else {
                    esFieldType = fieldMapping.type();
                }
            }
            // The four writers below append into this open object, so they must run between
            // startObject and endObject.
            xContentBuilder.startObject(field.getName());
            builderType(xContentBuilder, esFieldType);//类型
            builderParameters(fieldMapping.mappingParameters(), xContentBuilder);//其他属性
            builderGeoPoint(fieldMapping.geoPoint(), esFieldType, xContentBuilder);//构建geo_point参数
            builderAlias(fieldMapping.alias(), esFieldType, xContentBuilder);//构建alias参数
            xContentBuilder.endObject();
        }
    }

    private void builderAlias(Alias alias, FieldType esFieldType, XContentBuilder xContentBuilder) throws IOException {
        // Alias attributes are ignored unless the resolved type is Alias, even when the annotation
        // sets them.
        if (!Objects.equals(esFieldType, FieldType.Alias) || Objects.isNull(alias)) {
            return;
        }
        Map<String, Object> annotationAttributes = AnnotationUtils.getAnnotationAttributes(alias);
        for (Map.Entry<String, Object> entry : annotationAttributes.entrySet()) {
            String k = entry.getKey();
            Object v = entry.getValue();
            // Only non-blank String attributes are emitted; blank ones are treated as unset.
            if (v instanceof String && StringUtils.isNotBlank(String.valueOf(v))) {
                xContentBuilder.field(k, v);
            }
        }
    }

    /**
     * geo_point
     * long 类型的属性: -1 忽略, 1 为 true, 其他为 false
     *
     * @param geoPoint
     * @param esFieldType
     * @param xContentBuilder
     */
    private void builderGeoPoint(GeoPoint geoPoint, FieldType esFieldType, XContentBuilder xContentBuilder) throws IOException {
        // The geoPoint attributes only take effect when the resolved type is Geo_Point; for any
        // other type they are skipped.
        if (!Objects.equals(esFieldType, FieldType.Geo_Point) || Objects.isNull(geoPoint)) {
            return;
        }
        Map<String, Object> annotationAttributes = AnnotationUtils.getAnnotationAttributes(geoPoint);
        for (String key : annotationAttributes.keySet()) {
            Object value = annotationAttributes.get(key);
            if (value instanceof Long) {
                long vl = (long) value;
                if (vl == -1) {
                    continue;
                }
                // The long flag is written as a JSON boolean, e.g. 1 gives true and 0 gives false.
                xContentBuilder.field(key, vl == 1);
                continue;
            }
            if (value instanceof String && StringUtils.isNotBlank(String.valueOf(value))) {
                xContentBuilder.field(key, value);
            }
        }
    }

    /**
     * Writes each MappingParameters attribute as a mapping property, dispatching on the
     * attribute's runtime type, with a per-type sentinel meaning unset.
     */
    private void builderParameters(MappingParameters parameter, XContentBuilder xContentBuilder) throws IOException {
        if (Objects.isNull(parameter)) {
            return;
        }
        Map<String, Object> annotationAttributes = AnnotationUtils.getAnnotationAttributes(parameter);
        for (String k : annotationAttributes.keySet()) {
            Object v = annotationAttributes.get(k);
            if (v instanceof String) {
                if (StringUtils.isNotBlank(String.valueOf(v))) {
                    xContentBuilder.field(k, v);
                }
            } else if (v instanceof Long) {
                // Long attributes are tri-state booleans: -1 is omitted, 1 writes true, and any
                // other value writes false.
                if (Objects.equals(v, -1L)) {
                    continue;
                }
                xContentBuilder.field(k, v.equals(1L));
            } else if (v instanceof Integer) {
                // Integer attributes are written as numbers, with -1 as the unset value.
                if (Objects.equals(v, -1)) {
                    continue;
                }
                xContentBuilder.field(k, v);
            } else if (v instanceof Class) {
                // Void.class is the unset value for class attributes.
                if (Objects.equals(v, Void.class)) {
                    continue;
                }
                builderWithClass(xContentBuilder, k, (Class<?>) v);
            } else if (v.getClass().isArray()) {
                Class<?> componentType = v.getClass().getComponentType();
                if (componentType.equals(String.class)) {
                    String[] strs = (String[]) v;
                    if (strs.length > 0) {
                        // Blank entries are dropped, e.g. {"a", " "} writes ["a"], and an array
                        // that is all blank writes nothing.
                        Object[] objects = Arrays.stream(strs).filter(StringUtils::isNotBlank).toArray();
                        if (objects.length > 0) {
                            xContentBuilder.field(k, objects);
                        }
                    }

                } else if (componentType.equals(FieldData.class)) {
                    // Annotation-typed arrays stand for an optional nested annotation: length 0 is
                    // unset and length 1 is set.
                    builderFieldData(xContentBuilder, k, (FieldData[]) v);
                } else if (componentType.equals(IndexPrefixes.class)) {
                    builderIndexPrefixes(xContentBuilder, k, (IndexPrefixes[]) v);
                }
            }
        }
    }

    /**
     * class 只在 fields 和 properties 上被识别, 按其声明的字段递归构建
     *
     * @param xContentBuilder xContentBuilder
     * @param key             key
     * @param aClass          aClass
     */
    private void builderWithClass(XContentBuilder xContentBuilder, String key, Class<?> aClass) throws IOException {
        // A class attribute under any other key writes nothing, and a class without declared
        // fields opens no object.
        if ((Objects.equals(key, "fields") || Objects.equals(key, "properties"))) {
            Field[] declaredFields = aClass.getDeclaredFields();
            if (declaredFields.length > 0) {
                xContentBuilder.startObject(key);
                // The nested instance writes into the same builder, so its field objects end up
                // inside this key's object.
                new AnalysisMapping(Arrays.asList(declaredFields)).builder(xContentBuilder);
                xContentBuilder.endObject();
            }
        }
    }

    /**
     * Zero entries write nothing, and more than one throws. The single annotation's attributes are
     * written as they are, without sentinel filtering.
     */
    private void builderIndexPrefixes(XContentBuilder xContentBuilder, String key, IndexPrefixes[] indexPrefixes) throws IOException {

        if (indexPrefixes.length == 0) {
            return;
        }
        if (indexPrefixes.length > 1) {
            throw new GlobalSystemException("MappingParameters.indexPrefixes lenght >1");
        }
        Map<String, Object> indexPrefixAttributes = AnnotationUtils.getAnnotationAttributes(indexPrefixes[0]);
        xContentBuilder.startObject(key);
        for (String k : indexPrefixAttributes.keySet()) {
            xContentBuilder.field(k, indexPrefixAttributes.get(k));
        }
        xContentBuilder.endObject();
    }

    /**
     * Zero entries write nothing, and more than one throws. Otherwise the fielddata boolean goes
     * under key, plus an optional fielddata_frequency_filter object as a sibling.
     */
    private void builderFieldData(XContentBuilder xContentBuilder, String key, FieldData[] fieldData) throws IOException {
        if (fieldData.length == 0) {
            return;
        }
        if (fieldData.length > 1) {
            throw new GlobalSystemException("MappingParameters.fielddata lenght >1");
        }
        xContentBuilder.field(key, fieldData[0].fielddata());
        FieldDataFrequencyFilter[] fieldDataFrequencyFilters = fieldData[0].fielddata_frequency_filter();
        // The frequency filter is also a zero-or-one array; its attributes are copied without
        // sentinel filtering.
        if (fieldDataFrequencyFilters.length == 1) {
            xContentBuilder.startObject("fielddata_frequency_filter");
            FieldDataFrequencyFilter fieldDataFrequencyFilter = fieldDataFrequencyFilters[0];
            Map<String, Object> fieldDataFrequencyFilterAttributes = AnnotationUtils.getAnnotationAttributes(fieldDataFrequencyFilter);
            for (String k : fieldDataFrequencyFilterAttributes.keySet()) {
                xContentBuilder.field(k, fieldDataFrequencyFilterAttributes.get(k));
            }
            xContentBuilder.endObject();

        } else if (fieldDataFrequencyFilters.length > 1) {
            throw new GlobalSystemException("MappingParameters.fielddata.fielddata_frequency_filter lenght >1");
        }

    }

    /**
     * Translates the enum into the mapping's type string. Object and Arrays write no type key,
     * leaving Elasticsearch to infer it. Any constant not listed throws with an empty message. The
     * returned builder is the same instance.
     */
    private XContentBuilder builderType(XContentBuilder xContentBuilder, FieldType fieldType) throws IOException {
        switch (fieldType) {
            case Text:
                return xContentBuilder.field("type", "text");

            case Keyword:
                return xContentBuilder.field("type", "keyword");
            case Long:
                return xContentBuilder.field("type", "long");
            case Integer:
                return xContentBuilder.field("type", "integer");
            case Short:
                return xContentBuilder.field("type", "short");
            case Byte:
                return xContentBuilder.field("type", "byte");
            case Double:
                return xContentBuilder.field("type", "double");
            case Float:
                return xContentBuilder.field("type", "float");
            case Half_Float:
                return xContentBuilder.field("type", "half_float");
            case Scaled_Float:
                return xContentBuilder.field("type", "scaled_float");
            case Boolean:
                return xContentBuilder.field("type", "boolean");
            case Binary:
                return xContentBuilder.field("type", "binary");
            case Date:
                return xContentBuilder.field("type", "date");
            case Date_Nanos:
                return xContentBuilder.field("type", "date_nanos");
            case Integer_Range:
                return xContentBuilder.field("type", "integer_range");
            case Float_Range:
                return xContentBuilder.field("type", "float_range");
            case Long_Range:
                return xContentBuilder.field("type", "long_range");
            case Double_Range:
                return xContentBuilder.field("type", "double_range");
            case Date_Range:
                return xContentBuilder.field("type", "date_range");
            case Object:
                return xContentBuilder;
            case Nested:
                return xContentBuilder.field("type", "nested");
            case Geo_Point:
                return xContentBuilder.field("type", "geo_point");
            case Flattened:
                return xContentBuilder.field("type", "flattened");
            case Alias:
                return xContentBuilder.field("type", "alias");
            case Arrays:
                return xContentBuilder;
            case Wildcard:
                return xContentBuilder.field("type", "wildcard");
            default:
                throw new GlobalSystemException("");
        }
    }

    /**
     * Matches the lower-cased simple class name, so primitive and boxed forms share a case, e.g.
     * int and Integer both give Integer, while char or BigDecimal throw.
     */
    private FieldType getEsType(String fieldTypeName) {
        switch (fieldTypeName.toLowerCase()) {
            case "date":
            case "localdatetime":
                return FieldType.Date;
            case "string":
                return FieldType.Text;
            case "boolean":
                return FieldType.Boolean;
            case "int":
            case "integer":
                return FieldType.Integer;
            case "long":
                return FieldType.Long;
            case "short":
                return FieldType.Short;
            case "byte":
                return FieldType.Byte;
            case "double":
                return FieldType.Double;
            case "float":
                return FieldType.Float;
            default:
                throw new GlobalSystemException("暂不支持的类型[{}],匹配失败", fieldTypeName);
        }
    }

}
