// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.ImportServiceHelper (permitted manufacturing orgs of an accounting org).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ImportServiceHelper {
    /** Permission item "query" (查询). */
    private static final String PERM_QUERY = "47150e89000000ac";

    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityNumber, String appNum) {
        return getUserHasPermProOrgsByAccOrg(accOrgId, entityNumber, PERM_QUERY, appNum);
    }

    /** Manufacturing orgs under the accounting org on which the current user holds the permission item of the entity. */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityNumber, String permItemId, String appNum) {
        List<Long> manuOrgIds = new ArrayList<>();
        if (accOrgId == null || accOrgId == 0L) {
            return manuOrgIds;
        }
        List<Long> toOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", accOrgId, true);
        if (toOrgs == null || toOrgs.isEmpty()) {
            return manuOrgIds;
        }
        manuOrgIds.addAll(toOrgs);
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appNum, entityNumber, permItemId);
        if (!result.hasAllOrgPerm()) {
            List<Long> permOrgIds = result.getHasPermOrgs();
            manuOrgIds.retainAll(permOrgIds == null ? new ArrayList<>() : permOrgIds);
        }
        return manuOrgIds;
    }
}
