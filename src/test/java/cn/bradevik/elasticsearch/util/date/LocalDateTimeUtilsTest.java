/*
 * Checks LocalDateTimeUtils against the fixed TIME 2024-02-14 09:30:15: parseMatches on several
 * text shapes, format/parse round trips for every DateFormatEnum, and date arithmetic and calendar
 * helpers.
 */
package cn.bradevik.elasticsearch.util.date;

import cn.bradevik.elasticsearch.util.date.enumeration.DateAddEnum;
import cn.bradevik.elasticsearch.util.date.enumeration.DateFormatEnum;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LocalDateTimeUtilsTest {

    private static final LocalDateTime TIME = LocalDateTime.of(2024, 2, 14, 9, 30, 15);

    @Test
    void parseMatchesEachShape() {
        // Partial dates fill the missing month and day with 1 and the time with midnight; an
        // unrecognised shape must throw DateTimeParseException.
        assertEquals(LocalDateTime.of(2024, 1, 1, 0, 0), LocalDateTimeUtils.parseMatches("2024"));
        assertEquals(LocalDateTime.of(2024, 2, 1, 0, 0), LocalDateTimeUtils.parseMatches("2024-02"));
        assertEquals(LocalDateTime.of(2024, 2, 14, 0, 0), LocalDateTimeUtils.parseMatches("2024-02-14"));
        assertEquals(TIME, LocalDateTimeUtils.parseMatches("2024-02-14T09:30:15"));
        assertEquals(TIME, LocalDateTimeUtils.parseMatches("2024-02-14T09:30:15Z"));
        assertEquals(TIME, LocalDateTimeUtils.parseMatches("2024-02-14 09:30:15"));
        assertThrows(DateTimeParseException.class, () -> LocalDateTimeUtils.parseMatches("14/02/2024"));
    }

    @Test
    void everyFormatParsesWhatItFormats() {
        for (DateFormatEnum format : DateFormatEnum.values()) {
            String text = LocalDateTimeUtils.format(TIME, format);
            // The round trip compares formatted text rather than LocalDateTime because patterns
            // such as yyyy drop fields; format.name() labels the failing constant.
            assertEquals(text, LocalDateTimeUtils.format(LocalDateTimeUtils.parse(text, format), format), format.name());
        }
        assertEquals("2024/02/14", LocalDateTimeUtils.format(TIME, DateFormatEnum.YYYY_MM_DD_1));
        assertEquals(LocalDateTime.of(2024, 2, 1, 0, 0), LocalDateTimeUtils.parse("202402", DateFormatEnum.YYYY_MM_2));
    }

    @Test
    void plusWeeksAndMonths() {
        assertEquals(LocalDateTime.of(2024, 3, 14, 9, 30, 15), LocalDateTimeUtils.plus(TIME, 1, DateAddEnum.MONTH));
        assertEquals(LocalDateTime.of(2024, 2, 13, 9, 30, 15), LocalDateTimeUtils.plus(TIME, -1, DateAddEnum.DAY));
        // 2024-02-14 is a Wednesday, so its week runs from Monday the 12th at midnight to Sunday
        // the 18th at LocalTime.MAX.
        assertEquals(LocalDateTime.of(2024, 2, 12, 0, 0), LocalDateTimeUtils.getFirstWeek(TIME));
        assertEquals(LocalDateTime.of(2024, 2, 18, 0, 0).with(LocalTime.MAX), LocalDateTimeUtils.getEndWeek(TIME));
        // 2024 is a leap year, so February has 29 days.
        assertEquals(29, LocalDateTimeUtils.getMonthDays(TIME));
        assertEquals("星期三", LocalDateTimeUtils.getWeek(TIME));
        // Going back one month from February gives the first of January.
        assertEquals(LocalDateTime.of(2024, 1, 1, 0, 0), LocalDateTimeUtils.getFirstDayOfPreviousMonth(TIME, 1));
    }
}
