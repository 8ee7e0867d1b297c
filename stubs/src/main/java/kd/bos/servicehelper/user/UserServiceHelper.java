// Stand-in for the platform's kd.bos.servicehelper.user.UserServiceHelper: the signed-in user from RequestContext; a user's departments from bos_user's department entry.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * The departments (bos_org ids) of the user, in the order of the user's department entry
     * (entryentity.dpt of bos_user). The second argument (the platform's choice of which of the
     * user's posts count) changes nothing here.
     */
    public static List<Long> getUserDepartment(long userId, boolean second) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "entryentity.dpt.id dptid",
                new QFilter[]{new QFilter("id", "=", userId)})) {
            Long id = row.getLong("dptid");
            if (id != null && id != 0L && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
