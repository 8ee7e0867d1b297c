// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.CostCenterHelper (cost-center filters for multi-factory orgs).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class CostCenterHelper {

    /** Cost centers (bos_costcenter) of the accounting org; for a multi-factory org those of the given manufacturing orgs. */
    public static QFilter getCostCenterByMultFactory(long orgId, List<Long> manuOrgIds, String appId) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        if (manuOrgIds != null && !manuOrgIds.isEmpty() && OrgHelper.isOrgEnableMultiFactory(orgId)) {
            filter.and(new QFilter("id", "in", OrgHelper.getCenterIdsByManuOrgIds(orgId, manuOrgIds, appId)));
        }
        return filter;
    }

    /**
     * Same for lists; manuOrgIds is a list of manufacturing org ids or a single id (callers pass both), and none
     * means all those the user may access for the entity.
     */
    public static QFilter getCostCenterByMultFactoryForList(long orgId, Object manuOrgIds, String appId, String entityId) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
            List<Long> manuOrgs = new ArrayList<>();
            if (manuOrgIds instanceof Collection) {
                for (Object id : (Collection<?>) manuOrgIds) {
                    manuOrgs.add(Long.valueOf(String.valueOf(id)));
                }
            } else if (manuOrgIds != null) {
                manuOrgs.add(Long.valueOf(String.valueOf(manuOrgIds)));
            }
            if (manuOrgs.isEmpty()) {
                manuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, entityId, appId);
            }
            filter.and(new QFilter("id", "in", OrgHelper.getCenterIdsByManuOrgIds(orgId, manuOrgs, appId)));
        }
        return filter;
    }
}
