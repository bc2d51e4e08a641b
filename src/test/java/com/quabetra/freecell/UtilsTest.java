/*
 * Checks Utils.formatTime, which writes seconds as m:ss or h:mm:ss, and Utils.isSameDay, which
 * compares two millisecond times by local calendar day.
 */
package com.quabetra.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

public class UtilsTest {

    @Test
    public void timesReadAsMinutesOrHours() {
        assertEquals("0:05", Utils.formatTime(5));
        assertEquals("2:05", Utils.formatTime(125));
        assertEquals("1:02:03", Utils.formatTime(3723));
    }

    @Test
    public void daysEndAtLocalMidnight() {
        Calendar evening = Calendar.getInstance();
        evening.set(2026, Calendar.MARCH, 3, 23, 59, 0);
        long late = evening.getTimeInMillis();

        // late is 23:59 local time, so 23 hours earlier is the same day and two minutes later is
        // past midnight.
        assertTrue(Utils.isSameDay(late, late - 23 * 3600_000L));
        assertFalse(Utils.isSameDay(late, late + 120_000L));
        assertFalse(Utils.isSameDay(late, 0));
    }
}
