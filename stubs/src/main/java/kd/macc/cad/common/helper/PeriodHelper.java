// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.PeriodHelper (periods of cost accounts, bd_period / cal_sysctrlentity).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodHelper {
    private static final String PERIOD = "bd_period";
    private static final String SYS_CTRL = "cal_sysctrlentity";

    /** Current period of the cost account (costing control of the enabled cost account); null when none. */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        return loadPeriod(sysCtrlPeriodId(costAccountId, "currentperiod"));
    }

    /** The period just before the given one (same period type); null when none. */
    public static DynamicObject getPreviousPeriod(Object periodId) {
        DynamicObject period = QueryServiceHelper.queryOne(PERIOD, "id,periodtype,begindate", new QFilter[]{new QFilter("id", "=", periodId)});
        if (period == null || period.getDate("begindate") == null) {
            return null;
        }
        QFilter[] filters = new QFilter[]{new QFilter("periodtype", "=", period.get("periodtype")),
                new QFilter("begindate", "<", period.getDate("begindate"))};
        DynamicObjectCollection rows = QueryServiceHelper.query(PERIOD, "id", filters, "begindate desc", 1);
        return rows.isEmpty() ? null : loadPeriod(rows.get(0).getLong("id"));
    }

    /** Start period of the cost account; null when none. */
    public static DynamicObject getStartPeriod(long costAccountId) {
        return loadPeriod(sysCtrlPeriodId(costAccountId, "startperiod"));
    }

    /** Period of the cost account's period type that contains the date; null when none. */
    public static DynamicObject getPeriodByDate(Date date, long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.periodtype periodtype",
                new QFilter[]{new QFilter("id", "=", costAccountId)});
        if (account == null || date == null) {
            return null;
        }
        QFilter[] filters = new QFilter[]{new QFilter("periodtype", "=", account.get("periodtype")),
                new QFilter("begindate", "<=", date), new QFilter("enddate", ">=", dayStart(date))};
        DynamicObjectCollection rows = QueryServiceHelper.query(PERIOD, "id", filters, "begindate desc", 1);
        return rows.isEmpty() ? null : loadPeriod(rows.get(0).getLong("id"));
    }

    /** Costing-control row of the enabled cost account, exposing currentperiod and startperiod; null when none. */
    public static DynamicObject getCurrentPeriodAndEnAblePeriod(Long costAccountId) {
        DynamicObject[] controls = BusinessDataServiceHelper.load(SYS_CTRL,
                "org,entry.costaccount,entry.currentperiod,entry.startperiod,entry.isenabled",
                new QFilter[]{new QFilter("entry.costaccount", "=", costAccountId), new QFilter("entry.isenabled", "=", Boolean.TRUE)});
        for (DynamicObject control : controls) {
            for (DynamicObject row : control.getDynamicObjectCollection("entry")) {
                DynamicObject account = row.getDynamicObject("costaccount");
                if (account != null && costAccountId != null && costAccountId.equals(account.getPkValue())
                        && Boolean.TRUE.equals(row.getBoolean("isenabled"))) {
                    return row;
                }
            }
        }
        return null;
    }

    /** Negative, 0 or positive as period a begins before, with or after period b. */
    public static int compare2period(DynamicObject a, DynamicObject b) {
        Date beginA = beginDate(a);
        Date beginB = beginDate(b);
        return beginA.compareTo(beginB);
    }

    /** [begin date, end date] of the period; null when the period does not exist. */
    public static Date[] getPeriodStartAndEndTime(Long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne(PERIOD, "begindate,enddate", new QFilter[]{new QFilter("id", "=", periodId)});
        return period == null ? null : new Date[]{period.getDate("begindate"), period.getDate("enddate")};
    }

    /** Ids of the periods of the start period's type from the start to the end period inclusive, in order. */
    public static List<Object> getStart2EndAllPeriodIds(DynamicObject startPeriod, DynamicObject endPeriod) {
        DynamicObject start = QueryServiceHelper.queryOne(PERIOD, "periodtype,begindate",
                new QFilter[]{new QFilter("id", "=", startPeriod.getPkValue())});
        List<Object> ids = new ArrayList<>();
        if (start == null) {
            return ids;
        }
        QFilter[] filters = new QFilter[]{new QFilter("periodtype", "=", start.get("periodtype")),
                new QFilter("begindate", ">=", start.getDate("begindate")), new QFilter("begindate", "<=", beginDate(endPeriod))};
        for (DynamicObject row : QueryServiceHelper.query(PERIOD, "id", filters, "begindate asc")) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    /** Period id -> end date. */
    public static Map<Long, Date> getEndDateByPeriod(Set<Long> periodIds) {
        Map<Long, Date> endDates = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(PERIOD, "id,enddate", new QFilter[]{new QFilter("id", "in", periodIds)})) {
            endDates.put(row.getLong("id"), row.getDate("enddate"));
        }
        return endDates;
    }

    private static Long sysCtrlPeriodId(Long costAccountId, String periodField) {
        DynamicObject row = QueryServiceHelper.queryOne(SYS_CTRL, "entry." + periodField + ".id pid",
                new QFilter[]{new QFilter("entry.costaccount", "=", costAccountId), new QFilter("entry.isenabled", "=", Boolean.TRUE)});
        return row == null ? null : row.getLong("pid");
    }

    private static DynamicObject loadPeriod(Long periodId) {
        if (periodId == null || periodId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(periodId, PERIOD);
    }

    private static Date beginDate(DynamicObject period) {
        Date begin = period.getDate("begindate");
        if (begin == null) {
            DynamicObject row = QueryServiceHelper.queryOne(PERIOD, "begindate", new QFilter[]{new QFilter("id", "=", period.getPkValue())});
            begin = row == null ? null : row.getDate("begindate");
        }
        return begin;
    }

    private static Date dayStart(Date date) {
        return kd.macc.cad.common.utils.DateUtils.getDayStartTime(date);
    }
}
