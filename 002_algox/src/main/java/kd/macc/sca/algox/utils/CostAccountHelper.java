/*
 * Finds the main cost account enabled for an accounting org in one application by querying
 * sca_startstdcost entries.
 */
package kd.macc.sca.algox.utils;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostAccountHelper {

    /**
     * 核算组织在应用中已启用的主成本账簿；没有时为 0
     */
    public static Long getDefaultAccountByAcctOrg(long orgId, String appNum) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        orgFilter.and(new QFilter("appnum", "=", appNum));
        orgFilter.and(new QFilter("entryentity.isenabled", "=", Boolean.TRUE));
        orgFilter.and(new QFilter("entryentity.costaccount.ismainaccount", "=", Boolean.TRUE));
        DynamicObjectCollection accounts = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount costaccount", new QFilter[] { orgFilter });
        // When several entries match, the first row in query order is used. Because the fallback
        // is 0, callers must test for 0L rather than null.
        return accounts.isEmpty() ? 0L : accounts.get(0).getLong("costaccount");
    }
}
