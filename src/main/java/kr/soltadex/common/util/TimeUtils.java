package kr.soltadex.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date and time as the text that the documents store, and the cron of a one-time job.
 * The formats are shared: the helpers below work on a copy, as SimpleDateFormat is not thread-safe.
 */
public class TimeUtils {
    public static final SimpleDateFormat DATETIME_FORMAT_DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /** Date-time for file names. */
    public static final SimpleDateFormat DATETIME_FORMAT_DATE_NO = new SimpleDateFormat("yyyyMMddHHmmss");
    /** Date-time to the minute (no seconds), as visit times are kept. */
    public static final SimpleDateFormat DATETIME_FORMAT_DATE_no = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static final SimpleDateFormat DATE_FORMAT_DATE = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat MONTH_FORMAT_Date = new SimpleDateFormat("yyyy-MM");
    /** Quartz cron of one moment: second minute hour day month ? year. */
    private static final SimpleDateFormat CRON_FORMAT = new SimpleDateFormat("s m H d M ? yyyy");

    private static SimpleDateFormat copy(SimpleDateFormat format) {
        return (SimpleDateFormat) format.clone();
    }

    public static String getCurrentTimeInString() {
        return getCurrentTimeInString(DATETIME_FORMAT_DATE);
    }

    public static String getCurrentTimeInString(SimpleDateFormat format) {
        return copy(format).format(new Date());
    }

    public static String getTime(long timeInMillis) {
        return getTime(timeInMillis, DATETIME_FORMAT_DATE);
    }

    public static String getTime(long timeInMillis, SimpleDateFormat format) {
        return copy(format).format(new Date(timeInMillis));
    }

    /** The date moved by the given number of days (negative: earlier). */
    public static Date getLastDateByDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /** Now moved by the given number of hours (negative: earlier), in DATETIME_FORMAT_DATE. */
    public static String getBeforeTime(int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        return getTime(calendar.getTimeInMillis());
    }

    /** The time, read in the format, moved by a number of hours that may be a fraction. */
    public static String getHourAfter(double hours, String time, SimpleDateFormat format) throws ParseException {
        SimpleDateFormat f = copy(format);
        long millis = f.parse(time).getTime() + Math.round(hours * 3600 * 1000);
        return f.format(new Date(millis));
    }

    /** True when the first time, read in the format, is earlier than the second. */
    public static boolean compareDateTime(String first, String second, SimpleDateFormat format) {
        SimpleDateFormat f = copy(format);
        try {
            return f.parse(first).before(f.parse(second));
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** The cron expression that fires once, at the given moment. */
    public static String getCron(Date date) {
        return copy(CRON_FORMAT).format(date);
    }
}
