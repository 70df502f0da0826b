/*
 * Compiled patterns for date strings: year, year-month, full date, date-time, and date-time ending
 * in Z.
 */
package cn.bradevik.elasticsearch.constant;

import java.util.regex.Pattern;

/**
 * 日期字符串的正则
 */
public final class Regular {

    /**
     * No anchors: with find() a longer date string also matches, while matches() needs the whole
     * string.
     */
    public static final Pattern PATTERN_TIME_YYYY = Pattern.compile("\\d{4}");

    public static final Pattern PATTERN_TIME_YYYY_MM = Pattern.compile("\\d{4}-\\d{2}");

    public static final Pattern PATTERN_TIME_YYYY_MM_DD = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    public static final Pattern PATTERN_TIME_UUUU_MM_DD_T_HH_MM_SS = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}");

    public static final Pattern PATTERN_TIME_UUUU_MM_DD_T_HH_MM_SS_Z = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z");
}
