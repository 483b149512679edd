/*
 * Checks TimeUtils: a cron for one instant, fractional hour offsets, day-level comparison and day
 * offsets across a month boundary.
 */
package kr.soltadex.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeUtilsTest {

    @Test
    public void aJobTimeBecomesTheCronOfThatOneMoment() throws Exception {
        // Fields run seconds, minutes, hours, day, month, ?, year, with no zero padding.
        assertEquals("5 30 9 1 3 ? 2025", TimeUtils.getCron(TimeUtils.DATETIME_FORMAT_DATE.parse("2025-03-01 09:30:05")));
    }

    @Test
    public void hoursMayBeFractionsAndCrossTheDay() throws Exception {
        // 0.17 h is 612 s, so 23:59:59 plus 612 s is 00:10:11 the next day; -0.16 h is 576 s back
        // from midnight, giving 23:50:24.
        assertEquals("2025-03-02 00:10:11", TimeUtils.getHourAfter(0.17, "2025-03-01 23:59:59", TimeUtils.DATETIME_FORMAT_DATE));
        assertEquals("2025-03-01 23:50:24", TimeUtils.getHourAfter(-0.16, "2025-03-02 00:00:00", TimeUtils.DATETIME_FORMAT_DATE));
    }

    @Test
    public void datesCompareByTheDayOfTheFormat() {
        // Only the day counts under the date format: 1 March against 2 March 08:00 is true, while
        // the same day gives false.
        assertTrue(TimeUtils.compareDateTime("2025-03-01", "2025-03-02 08:00:00", TimeUtils.DATE_FORMAT_DATE));
        assertFalse(TimeUtils.compareDateTime("2025-03-02", "2025-03-02 08:00:00", TimeUtils.DATE_FORMAT_DATE));
    }

    @Test
    public void daysAreCountedAcrossTheMonth() throws Exception {
        long t = TimeUtils.DATETIME_FORMAT_DATE.parse("2025-03-01 09:30:05").getTime();
        // Seven days back from 1 March 2025 lands on 22 February, since February 2025 has 28 days.
        assertEquals("2025-02-22", TimeUtils.getTime(TimeUtils.getLastDateByDay(new java.util.Date(t), -7).getTime(), TimeUtils.DATE_FORMAT_DATE));
    }
}
