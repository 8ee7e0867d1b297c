// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.ForceDelHelper (deletion regardless of status).
package kd.macc.cad.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.utils.WriteLogUtils;

public class ForceDelHelper {

    /** Deletes the bills whatever their status and writes an operation log entry. */
    public static void forceDel(EntityType entityType, Object[] pkValues, String appId) {
        if (pkValues == null || pkValues.length == 0) {
            return;
        }
        DeleteServiceHelper.delete(entityType, pkValues);
        WriteLogUtils.writeLog(null, RequestContext.get(), ResManager.loadKDString("强制删除", "ForceDelHelper_0", "macc-cad-common"),
                String.format(ResManager.loadKDString("强制删除%s条数据。", "ForceDelHelper_1", "macc-cad-common"), pkValues.length),
                entityType.getName(), appId);
    }
}
