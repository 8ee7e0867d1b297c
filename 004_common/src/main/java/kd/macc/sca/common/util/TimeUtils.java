/*
 * Both methods pass straight through to the same-named DateUtils methods and add no logic, so any
 * change to the default dates belongs in DateUtils.
 */
package kd.macc.sca.common.util;

import java.util.Date;

import kd.macc.cad.common.utils.DateUtils;

/**
 * 分配标准的默认生效日期和默认失效日期。与 DateUtils 取同一组日期，因为同一张分配标准单的生效日期和失效日期
 * 分别由两者填写并相互比较。
 */
public class TimeUtils {

    public static Date getDefaultEffectDate() {
        return DateUtils.getDefaultEffectDate();
    }

    public static Date getDeFaultExpDate() {
        return DateUtils.getDeFaultExpDate();
    }
}
