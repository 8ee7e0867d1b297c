// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.CostAccountHelper (cost account settings, cal_bd_costaccount).
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostAccountHelper {

    /** True when the cost account is kept per manufacturing org: its divide basis (分账依据) includes manuorg. */
    public static boolean isEnableMulFactory(Long costAccountId) {
        if (costAccountId == null || costAccountId == 0L) {
            return false;
        }
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "dividebasis",
                new QFilter[]{new QFilter("id", "=", costAccountId)});
        return account != null && isManuOrgBasis(account.getString("dividebasis"));
    }

    /** True when a cost account enabled for the accounting org in the app is kept per manufacturing org. */
    public static boolean isOrgEnableMulFactory(long orgId, String appNum) {
        for (DynamicObject account : StartCostHelper.getCostAccounts(orgId, Boolean.TRUE, appNum)) {
            if (isEnableMulFactory(account.getLong("id"))) {
                return true;
            }
        }
        return false;
    }

    static boolean isManuOrgBasis(String divideBasis) {
        if (divideBasis == null) {
            return false;
        }
        for (String basis : divideBasis.split(",")) {
            if ("manuorg".equals(basis.trim())) {
                return true;
            }
        }
        return false;
    }
}
