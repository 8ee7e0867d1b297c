/*
 * Finds the period just before a given one within the same period type, returning 0 when the
 * period does not exist or has no predecessor.
 */
package kd.macc.sca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodHelper {

    /**
     * 同一期间类型中紧挨在前的期间id；没有上一期间时为 0
     */
    public static long getPrePeriodId(long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,periodtype,begindate",
                new QFilter[] { new QFilter("id", "=", periodId) });
        if (period == null) {
            return 0L;
        }
        QFilter typeFilter = new QFilter("periodtype", "=", period.get("periodtype"));
        QFilter dateFilter = new QFilter("begindate", "<", period.getDate("begindate"));
        // Strict less-than on begin date plus a descending sort makes the first row the latest
        // earlier period; periods that begin on the same date are skipped.
        DynamicObjectCollection prePeriods = QueryServiceHelper.query("bd_period", "id,begindate",
                new QFilter[] { typeFilter, dateFilter }, "begindate desc");
        return prePeriods.isEmpty() ? 0L : prePeriods.get(0).getLong("id");
    }
}
