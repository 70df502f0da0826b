/*
 * Enumerates the field types a FieldMapping type can name, spelled with capitals and underscores,
 * e.g. Half_Float and Geo_Point.
 */
package cn.bradevik.elasticsearch.constant.enumeration;

/**
 * 字段映射类型, Default 按照 java 类型推断
 */
public enum FieldType {
    Default,
    Text,
    Keyword,
    Long,
    Integer,
    Short,
    Byte,
    Double,
    Float,
    Half_Float,
    Scaled_Float,
    Boolean,
    Binary,
    Date,
    Date_Nanos,
    Integer_Range,
    Float_Range,
    Long_Range,
    Double_Range,
    Date_Range,
    Object,
    Nested,
    Geo_Point,
    Flattened,
    Alias,
    Arrays,
    Wildcard
}
