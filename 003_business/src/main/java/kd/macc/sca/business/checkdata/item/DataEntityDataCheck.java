/*
 * Gives check items a helper that moves a date to midnight on the first of its month, computed in
 * the JVM's default time zone.
 */
package kd.macc.sca.business.checkdata.item;

import java.util.Calendar;
import java.util.Date;

/**
 * 数据检查项基类
 */
public abstract class DataEntityDataCheck {

	/**
	 * 日期所在月第一天的零点
	 */
	protected Date getFirstDayDateOfMonth(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
}
