// Stand-in for the platform's kd.bos.servicehelper.permission.PermissionServiceHelper: the one signed-in user holds every permission on every org of bos_org.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Grants every check and permits every bos_org org for any user, unlike the platform, which
 * answers from the user's assigned permissions.
 */
public class PermissionServiceHelper {
    /** 1: the user holds the permission. */
    private static final int GRANTED = 1;

    public static int checkPermission(Long userId, long orgId, String appId, String entity, String permItemId) {
        return GRANTED;
    }

    public static int checkPermission(Long userId, Long orgId, String viewType, String appId, String entity, String permItemId) {
        return GRANTED;
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entity, String permItemId) {
        return new HasPermOrgResult(true, allOrgIds());
    }

    public static HasPermOrgResult getUserHasPermOrgs(Object userId) {
        return new HasPermOrgResult(true, allOrgIds());
    }

    public static boolean hasNewPermission(Long userId, String appId, String entity) {
        return true;
    }

    public static boolean hasSpecificPerm(Object userId, String appId, String entity, String permItemId) {
        return true;
    }

    /** Every org stored in bos_org, by id. */
    private static List<Long> allOrgIds() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new kd.bos.orm.query.QFilter[0], "id")) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }
}
