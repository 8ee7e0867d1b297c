/*
 * Small BigDecimal helper that lets callers treat missing amounts as zero.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;

public class BigDecimalUtils {

    /**
     * null 按 0 处理
     */
    public static BigDecimal getBigDecimalOrZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
