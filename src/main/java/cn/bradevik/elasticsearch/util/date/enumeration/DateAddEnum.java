/*
 * Maps each date arithmetic unit, YEAR down to SECOND, to the java.time ChronoUnit it uses, read
 * through getChronoUnit.
 */
package cn.bradevik.elasticsearch.util.date.enumeration;

import java.time.temporal.ChronoUnit;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 日期加减的单位
 */
@Getter
@AllArgsConstructor
public enum DateAddEnum {
    YEAR(ChronoUnit.YEARS),
    MONTH(ChronoUnit.MONTHS),
    WEEK(ChronoUnit.WEEKS),
    DAY(ChronoUnit.DAYS),
    HOUR(ChronoUnit.HOURS),
    MINUTE(ChronoUnit.MINUTES),
    SECOND(ChronoUnit.SECONDS);

    private final ChronoUnit chronoUnit;
}
