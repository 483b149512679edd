package kr.soltadex.common.util;

/**
 * Checks and conversions of values read from requests and documents.
 */
public class StringUtils {

    /** True for null and for a value whose text is blank. */
    public static boolean isNull(Object obj) {
        return obj == null || obj.toString().trim().isEmpty();
    }

    public static boolean isNotNull(Object obj) {
        return !isNull(obj);
    }

    /** The value's text; "" for null. */
    public static String valueOf(Object obj) {
        return obj == null ? "" : String.valueOf(obj);
    }

    /**
     * A filter value typed by a user: trimmed, runs of blanks made one space, so that turning the
     * separators into "|" gives no empty alternative.
     */
    public static String handleStr(String str) {
        return str == null ? "" : str.trim().replaceAll("[ \\t\\u3000]+", " ");
    }
}
