/*
 * Static helpers for LocalDateTime: formatting and parsing through DateFormatEnum, conversion to
 * and from Date, day, week, month and year boundaries, and epoch timestamps. parseMatches picks a
 * DateFormatEnum by testing the text against the Regular patterns in turn, then hands it to parse,
 * which widens year-only, month-only and date-only formats to midnight. Start helpers use
 * LocalTime.MIN and end helpers use LocalTime.MAX, so an end falls at 23:59:59.999999999.
 */
package cn.bradevik.elasticsearch.util.date;

import cn.bradevik.elasticsearch.constant.Regular;
import cn.bradevik.elasticsearch.util.RegularUtil;
import cn.bradevik.elasticsearch.util.date.enumeration.DateAddEnum;
import cn.bradevik.elasticsearch.util.date.enumeration.DateFormatEnum;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

public final class LocalDateTimeUtils {
    /**
     * Chinese weekday names, indexed from Sunday at 0 to Saturday at 6.
     */
    private static final String[] WEEKS = new String[]{"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    public static String nowTime(DateFormatEnum dateFormatEnum){
        return format(LocalDateTime.now(),dateFormatEnum);
    }

    /**
     * Both Date conversions use the JVM default zone, so a round trip returns the same wall time
     * only while that zone stays the same.
     */
    public static LocalDateTime dateToLocalDateTime(Date date){
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    public static Date localDateTimeToDate(LocalDateTime localDateTime){
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    public static String format(LocalDateTime localDateTime, DateFormatEnum dateFormatEnum){
        return localDateTime.format(dateFormatEnum.getFormatter());
    }

    public static String format(LocalDateTime localDateTime,String format){
        return localDateTime.format(DateTimeFormatter.ofPattern(format));
    }

    public static String format(Date date,String format){
        LocalDateTime localDateTime =LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        return localDateTime.format(DateTimeFormatter.ofPattern(format));
    }

    /**
     * Year and year-month formats cannot parse straight to LocalDateTime, so they go through Year,
     * YearMonth or LocalDate and land on the 1st at midnight. For example, March 2024 becomes
     * 2024-03-01T00:00. Every other format must carry a time, or LocalDateTime.parse throws.
     */
    public static LocalDateTime parse(String datetime, DateFormatEnum dateFormatEnum){
        if (DateFormatEnum.YYYY.equals(dateFormatEnum)){
            return Year.parse(datetime,dateFormatEnum.getFormatter()).atDay(1).atStartOfDay();
        }
        if (DateFormatEnum.YYYY_MM.equals(dateFormatEnum)||DateFormatEnum.YYYY_MM_1.equals(dateFormatEnum)
                ||DateFormatEnum.YYYY_MM_2.equals(dateFormatEnum)){
            return YearMonth.parse(datetime,dateFormatEnum.getFormatter()).atDay(1).atStartOfDay();
        }

        if (DateFormatEnum.YYYY_MM_DD.equals(dateFormatEnum)||DateFormatEnum.YYYY_MM_DD_1.equals(dateFormatEnum)
                ||DateFormatEnum.YYYY_MM_DD_2.equals(dateFormatEnum)){
            return LocalDate.parse(datetime,dateFormatEnum.getFormatter()).atStartOfDay();
        }

        return LocalDateTime.parse(datetime,dateFormatEnum.getFormatter());
    }

    /**
     * Order matters because the first matching pattern wins. Text that matches no pattern falls
     * through to YYYY_MM_DD_HH_MM_SS, and parse throws DateTimeParseException if that format
     * doesn't fit either.
     */
    public static LocalDateTime parseMatches(String datetime){
        if (RegularUtil.matches(datetime, Regular.PATTERN_TIME_YYYY)){
            return parse(datetime,DateFormatEnum.YYYY);
        }

        if (RegularUtil.matches(datetime, Regular.PATTERN_TIME_YYYY_MM)){
            return parse(datetime,DateFormatEnum.YYYY_MM);
        }
        if (RegularUtil.matches(datetime, Regular.PATTERN_TIME_YYYY_MM_DD)){
            return parse(datetime,DateFormatEnum.YYYY_MM_DD);
        }
        if (RegularUtil.matches(datetime, Regular.PATTERN_TIME_UUUU_MM_DD_T_HH_MM_SS)){
            return parse(datetime,DateFormatEnum.UUUU_MM_DD_T_HH_MM_SS);
        }
        if (RegularUtil.matches(datetime, Regular.PATTERN_TIME_UUUU_MM_DD_T_HH_MM_SS_Z)){
            return parse(datetime,DateFormatEnum.UUUU_MM_DD_T_HH_MM_SS_Z);
        }
        return parse(datetime,DateFormatEnum.YYYY_MM_DD_HH_MM_SS);
    }

    public static LocalDateTime getStartTime(LocalDateTime localDateTime){
        return localDateTime.toLocalDate().atStartOfDay();
    }

    /**
     * A negative amountToAdd moves the time backward.
     */
    public static LocalDateTime plus(LocalDateTime localDateTime, long amountToAdd, DateAddEnum dateAddEnum){
        return localDateTime.plus(amountToAdd,dateAddEnum.getChronoUnit());
    }

    /**
     * For example, Sunday has value 7, and 7 % 7 = 0 selects the first entry, while Monday's value
     * 1 selects the second.
     */
    public static String getWeek(LocalDateTime localDateTime){
        // DayOfWeek values run 1 (Monday) to 7 (Sunday); WEEKS starts with Sunday
        return WEEKS[localDateTime.getDayOfWeek().getValue() % 7];
    }

    /**
     * Day count of the date's month, for example February gives 29 in 2024 and 28 in 2023.
     */
    public static int getMonthDays(LocalDateTime localDateTime){
       return localDateTime.getMonth().length(localDateTime.toLocalDate().isLeapYear());
    }

    public static boolean isLeapYear(LocalDateTime localDateTime){
        return localDateTime.toLocalDate().isLeapYear();
    }

    public static LocalDateTime getDayStart(LocalDateTime dateTime) {
        return dateTime.with(LocalTime.MIN);
    }

    public static LocalDateTime getDayEnd(LocalDateTime dateTime) {
        return dateTime.with(LocalTime.MAX);
    }

    public static LocalDateTime getFirstDayOfMonth(LocalDateTime dateTime) {
        return dateTime.with(TemporalAdjusters.firstDayOfMonth()).with(LocalTime.MIN);
    }

    /**
     * For example, 2024-02-10 gives 2024-02-29T23:59:59.999999999.
     */
    public static LocalDateTime getLastDayOfMonth(LocalDateTime dateTime) {
        return dateTime.with(TemporalAdjusters.lastDayOfMonth()).with(LocalTime.MAX);
    }

    /**
     * For example, previousMonth 1 on 2024-03-31 gives 2024-02-01T00:00. minusMonths first clamps
     * the day to 29, and the first-day adjuster then replaces it.
     */
    public static LocalDateTime getFirstDayOfPreviousMonth(LocalDateTime dateTime,int previousMonth) {
        return dateTime.minusMonths(previousMonth).with(TemporalAdjusters.firstDayOfMonth()).with(LocalTime.MIN);
    }

    public static LocalDateTime getLastDayOfPreviousMonth(LocalDateTime dateTime,int previousMonth) {
        return dateTime.minusMonths(previousMonth).with(TemporalAdjusters.lastDayOfMonth()).with(LocalTime.MAX);
    }

    /**
     * Reads the wall clock in the JVM default zone, then interprets it as UTC+8. It returns epoch
     * seconds, or milliseconds when isMilli is true.
     */
    public static Long getTimeStamp(boolean isMilli){
        return isMilli?LocalDateTime.now().toInstant(ZoneOffset.of("+8")).toEpochMilli() : LocalDateTime.now().toEpochSecond(ZoneOffset.of("+8"));
    }

    public static long getTimeStamp(LocalDateTime localDateTime,boolean isMilli){
        return isMilli?localDateTime.toInstant(ZoneOffset.of("+8")).toEpochMilli() : localDateTime.toEpochSecond(ZoneOffset.of("+8"));
    }

    public static LocalDate getFirstWeek(LocalDate localDate){
        return localDate.with(DayOfWeek.MONDAY);
    }

    /**
     * with(DayOfWeek.MONDAY) stays inside the same Monday-to-Sunday week. For example, Sunday
     * 2024-03-10 gives Monday 2024-03-04T00:00.
     */
    public static LocalDateTime getFirstWeek(LocalDateTime dateTime){
        return dateTime.with(DayOfWeek.MONDAY).with(LocalTime.MIN);
    }

    public static LocalDateTime getPreviousFirstWeek(LocalDateTime dateTime,long previousWeek){
        return dateTime.minusWeeks(previousWeek).with(DayOfWeek.MONDAY).with(LocalTime.MIN);
    }

    public static LocalDate getEndWeek(LocalDate localDate){
        return localDate.with(DayOfWeek.SUNDAY);
    }

    /**
     * For example, Monday 2024-03-04 gives Sunday 2024-03-10T23:59:59.999999999.
     */
    public static LocalDateTime getEndWeek(LocalDateTime localDateTime){
        return localDateTime.with(DayOfWeek.SUNDAY).with(LocalTime.MAX);
    }

    public static LocalDateTime getPreviousEndWeek(LocalDateTime dateTime,long previousWeek){
        return dateTime.minusWeeks(previousWeek).with(DayOfWeek.SUNDAY).with(LocalTime.MAX);
    }

    /**
     * Parses both values with the same format. The result is negative, zero or positive as start
     * is before, equal to or after end.
     */
    public static int compareTo(String start,String end,DateFormatEnum dateFormatEnum){
        LocalDateTime startDate = parse(start,dateFormatEnum);
        LocalDateTime endDate = parse(end,dateFormatEnum);
        return startDate.compareTo(endDate);
    }

    public static LocalDateTime getOnTheHour(LocalDateTime localDateTime,DateFormatEnum dateFormatEnum){
        // Truncates by text, so 14:37:05 becomes 14:00:00. dateFormatEnum must parse this shape,
        // or parse throws.
        String format = localDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:00:00"));
        return parse(format,dateFormatEnum);
    }

    /**
     * Only hour, minute and second are reset, so the nanoseconds from now() remain on January 1
     * 00:00:00.
     */
    public static LocalDateTime getYearStart(){
        LocalDateTime localDateTime = LocalDateTime.now();
        return localDateTime.withYear(localDateTime.getYear()).withMonth(1).withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0);
    }

    /**
     * A null year throws NullPointerException on unboxing, and an out-of-range year throws
     * DateTimeException. As with the no-argument form, the nanoseconds from now() are kept.
     */
    public static LocalDateTime getYearStart(Integer year){
        return LocalDateTime.now().withYear(year).withMonth(1).withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0);
    }

    /**
     * withMonth clamps today's day to the target month, for example the 31st to the 30th, before
     * withDayOfMonth(1) runs, so no invalid date arises. An out-of-range month throws
     * DateTimeException.
     */
    public static LocalDateTime getMonthStart(Integer year, Integer month){
        return LocalDateTime.now().withYear(year).withMonth(month).withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0);
    }

    /**
     * Keeps nano-of-second, so 14:37:05.5 becomes 14:00:00.5, whereas getOnTheHour drops fractions
     * by going through text.
     */
    public static LocalDateTime getHourStart(LocalDateTime localDateTime){
        return localDateTime.withMinute(0).withSecond(0);
    }
}
