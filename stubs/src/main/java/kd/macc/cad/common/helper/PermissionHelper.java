// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.PermissionHelper (function permissions on orgs).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionHelper {

    /** Orgs on which the user holds the permission item; null means not controlled (all orgs), empty means none. */
    public static List<Long> getUserPermOrgs(Long userId, String entityNumber, String permItemId) {
        return getUserPermOrgs(userId, entityNumber, permItemId, appOfEntity(entityNumber));
    }

    public static List<Long> getUserPermOrgs(Long userId, String entityNumber, String permItemId, String appId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNumber, permItemId);
        if (result.hasAllOrgPerm()) {
            return null;
        }
        List<Long> orgIds = result.getHasPermOrgs();
        return orgIds == null ? new ArrayList<>() : orgIds;
    }

    /** True when the user holds the permission item of the entity on the accounting org. */
    public static boolean checkOrgPermission(Long userId, Long orgId, String entityNumber, String permItemId) {
        return PermissionServiceHelper.checkPermission(userId, orgId, "10", appOfEntity(entityNumber), entityNumber, permItemId) == 1;
    }

    /** True when the current user holds the permission item of the entity on the accounting org in the app. */
    public static boolean checkPermission(String appId, Long orgId, String entityNumber, String permItemId) {
        Long userId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.checkPermission(userId, orgId, "10", appId, entityNumber, permItemId) == 1;
    }

    /** The app an entity belongs to is the prefix of its number (sca_xxx -> sca). */
    public static String appOfEntity(String entityNumber) {
        int index = entityNumber == null ? -1 : entityNumber.indexOf('_');
        return index > 0 ? entityNumber.substring(0, index) : entityNumber;
    }
}
