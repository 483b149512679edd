package kr.soltadex.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Amounts of money.
 */
public class NumberUtil {

    /** The amount rounded half up to cents. */
    public static double keepPrecision(double value) {
        return new BigDecimal(String.valueOf(value)).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
