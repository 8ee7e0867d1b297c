// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.CostCloseAccountHelper (closed periods, sca_closeaccounttable).
package kd.macc.cad.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostCloseAccountHelper {

    /** True when the period is closed (关账) for the accounting org, manufacturing org and cost account. */
    public static boolean checkIsCloseAccount(Long orgId, Long manuOrgId, Long costAccountId, Long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate", new QFilter[]{new QFilter("id", "=", periodId)});
        if (period == null || period.getDate("begindate") == null) {
            return false;
        }
        Date begin = period.getDate("begindate");
        QFilter[] filters = new QFilter[]{new QFilter("calorg", "=", orgId), new QFilter("costaccount", "=", costAccountId),
                new QFilter("manuorg", "=", manuOrgId == null ? 0L : manuOrgId)};
        for (DynamicObject row : QueryServiceHelper.query("sca_closeaccounttable", "closeperiod.begindate closebegin", filters)) {
            Date closed = row.getDate("closebegin");
            if (closed != null && closed.compareTo(begin) >= 0) {
                return true;
            }
        }
        return false;
    }

    /** The bill's org, cost account and period with the given manufacturing org. */
    public static boolean checkIsCloseAccount(DynamicObject bill, Long manuOrgId) {
        return checkIsCloseAccount(bill.getLong("org.id"), manuOrgId, bill.getLong("costaccount.id"), bill.getLong("period.id"));
    }

    /** The bill's own org, manufacturing org, cost account and period. */
    public static boolean checkIsCloseAccount(DynamicObject bill) {
        Long manuOrgId = bill.getDynamicObject("manuorg") == null ? null : bill.getLong("manuorg.id");
        return checkIsCloseAccount(bill, manuOrgId);
    }
}
