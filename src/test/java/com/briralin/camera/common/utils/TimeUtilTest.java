/*
 * Pins the output formats of TimeUtil's duration and clock helpers. It covers seconds as mm:ss or
 * hh:mm:ss, a camera clock string to milliseconds and back, the yyyyMMdd date, start-of-day
 * truncation, and the 0 returned for unparsable input.
 */
package com.briralin.camera.common.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeUtilTest {

    @Test
    public void durationsAndRemainders() {
        // 65 s is 1 min 5 s as mm:ss, and 3665 s is 1 h 1 min 5 s, which brings in the hour field.
        assertEquals("01:05", TimeUtil.formatDuration(65));
        assertEquals("01:01:05", TimeUtil.formatDuration(3665));
        // The true flag forces the hour field even for 65 s.
        assertEquals("00:01:05", TimeUtil.formatDuration(65, true));
        // A remainder below ten is padded to two digits.
        assertEquals("05", TimeUtil.formatRemainder(5));
    }

    @Test
    public void cameraClockReadsBackAndDaysShareOneStart() {
        long t = TimeUtil.parseToMillis("2017-03-05 10:20:30", "yyyy-MM-dd HH:mm:ss");
        assertEquals("2017-03-05 10:20:30", TimeUtil.formatTime(t));
        assertEquals(20170305L, (long) Long.valueOf(TimeUtil.formatDate(t)));
        long morning = TimeUtil.parseToMillis("2017-03-05 00:00:01", "yyyy-MM-dd HH:mm:ss");
        long night = TimeUtil.parseToMillis("2017-03-05 23:59:59", "yyyy-MM-dd HH:mm:ss");
        // 00:00:01 and 23:59:59 of the same date must truncate to one midnight.
        assertEquals(TimeUtil.getStartOfDay(morning), TimeUtil.getStartOfDay(night));
        assertEquals("2017-03-05 00:00:00", TimeUtil.formatTime(TimeUtil.getStartOfDay(t)));
        // Unparsable input returns 0 instead of throwing.
        assertEquals(0, TimeUtil.parseToMillis("not a time", "yyyy-MM-dd HH:mm:ss"));
    }
}
