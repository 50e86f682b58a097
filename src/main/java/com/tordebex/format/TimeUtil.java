package com.tordebex.format;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * Converts the time stamps found in ZIP headers and extra fields to and from Java milliseconds.
 * DOS times are local times of the default time zone.
 */
public class TimeUtil {

    /**
     * 1980-01-01 00:00:00, the earliest DOS time.
     */
    private static final long DOS_TIME_1980 = (1 << 21) | (1 << 16);

    /**
     * Milliseconds between 1601-01-01 and 1970-01-01.
     */
    private static final long FILE_TIME_EPOCH_MILLIS = 11644473600000L;

    /**
     * A DOS date and time (date in the high 16 bits, time in the low 16 bits). Out-of-range fields
     * carry over, so month 0 or day 0 does not fail.
     */
    public static long dosTimeToMillis(long dosTime) {
        LocalDateTime t = LocalDateTime.of((int) ((dosTime >> 25) & 0x7f) + 1980, 1, 1, 0, 0)
                .plusMonths(((dosTime >> 21) & 0x0f) - 1)
                .plusDays(((dosTime >> 16) & 0x1f) - 1)
                .plusHours((dosTime >> 11) & 0x1f)
                .plusMinutes((dosTime >> 5) & 0x3f)
                .plusSeconds((dosTime << 1) & 0x3e);
        return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * The DOS date and time of a Java time, with seconds rounded down to even. Times before 1980
     * give 1980-01-01 00:00:00.
     */
    public static long millisToDosTime(long millis) {
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
        if (t.getYear() < 1980) {
            return DOS_TIME_1980;
        }
        return (long) (t.getYear() - 1980) << 25 | t.getMonthValue() << 21 | t.getDayOfMonth() << 16
                | t.getHour() << 11 | t.getMinute() << 5 | t.getSecond() >> 1;
    }

    /**
     * Seconds since 1970-01-01 UTC, as in the 0x5455 extended timestamp field.
     */
    public static long unixTimeToMillis(long seconds) {
        return seconds * 1000;
    }

    /**
     * 100-nanosecond ticks since 1601-01-01 UTC, as in the 0x000a NTFS field.
     */
    public static long fileTimeToMillis(long ticks) {
        return ticks / 10000 - FILE_TIME_EPOCH_MILLIS;
    }
}
