/*
 * Pairs each pattern string with a DateTimeFormatter built from it once in the constructor, so
 * every constant reuses a single formatter; the last two use the uuuu year field and a literal T.
 */
package cn.bradevik.elasticsearch.util.date.enumeration;

import java.time.format.DateTimeFormatter;

import lombok.Getter;

/**
 * 日期格式
 */
@Getter
public enum DateFormatEnum {
    YYYY("yyyy"),
    YYYY_MM("yyyy-MM"),
    YYYY_MM_1("yyyy/MM"),
    YYYY_MM_2("yyyyMM"),
    YYYY_MM_DD("yyyy-MM-dd"),
    YYYY_MM_DD_1("yyyy/MM/dd"),
    YYYY_MM_DD_2("yyyyMMdd"),
    YYYY_MM_DD_HH_MM_SS("yyyy-MM-dd HH:mm:ss"),
    UUUU_MM_DD_T_HH_MM_SS("uuuu-MM-dd'T'HH:mm:ss"),
    UUUU_MM_DD_T_HH_MM_SS_Z("uuuu-MM-dd'T'HH:mm:ss'Z'");

    private final String pattern;

    private final DateTimeFormatter formatter;

    DateFormatEnum(String pattern) {
        this.pattern = pattern;
        this.formatter = DateTimeFormatter.ofPattern(pattern);
    }
}
