/*
 * Checks MyTime's date arithmetic, formatting and local-day comparison under a fixed default zone.
 * Each test sets the JVM default zone, and tearDown puts back the zone held in saved so that later
 * tests don't run in Seoul time.
 */
package com.qualavik.appframework.util;

// Time.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MyTimeTest {

    /**
     * Read when JUnit builds the instance for each test method, which is before the test changes
     * the zone.
     */
    TimeZone saved = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void datesMoveByDaysAndMonthsInTheLocalZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        MyTime time = new MyTime();
        // The expected text shows the argument order: second, minute, hour, day, zero-based month,
        // year.
        time.set(30, 15, 10, 31, 0, 2023);
        assertEquals("2023/01/31 10:15:30", time.simpleFormat("yyyy/MM/dd HH:mm:ss"));
        assertEquals(Calendar.TUESDAY, time.getDayOfWeek());

        time.addMonth(1);
        // February has no 31st, so the day is clamped to 28, and later month steps keep 28 rather
        // than going back to 31.
        assertEquals("2023/02/28 10:15:30", time.simpleFormat("yyyy/MM/dd HH:mm:ss"));
        time.addMonth(11);
        assertEquals("2024/01/28", time.simpleFormat("yyyy/MM/dd"));
        time.addMonth(-13);
        assertEquals("2022/12/28", time.simpleFormat("yyyy/MM/dd"));
        time.addMonth(13);
        time.addMonth(-3);
        assertEquals("2023/10/28", time.simpleFormat("yyyy/MM/dd"));
        time.addDay(4);
        assertEquals("2023/11/01", time.simpleFormat("yyyy/MM/dd"));

        MyTime start = new MyTime(time.toMillis(false));
        start.setToDayStart();
        assertEquals("20231101000000000", start.toString());
        // 10:15:30 is 36,930 seconds after midnight, so the difference is 36,930,000 ms.
        assertEquals((10 * 3600 + 15 * 60 + 30) * 1000L, time.getDiffTime(start));
    }

    @Test
    public void sameDateFollowsTheLocalCalendar() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        MyTime late = new MyTime();
        late.set(0, 59, 23, 5, 2, 2024);
        long lateMs = late.toMillis(false);

        // 23 hours before 23:59 on 5 March is 00:59 the same day, while two minutes after is 00:01
        // on 6 March in Seoul time.
        assertTrue(MyTime.isSameDate(lateMs, lateMs - 23 * 3600_000L));
        assertFalse(MyTime.isSameDate(lateMs, lateMs + 2 * 60_000L));
    }
}
