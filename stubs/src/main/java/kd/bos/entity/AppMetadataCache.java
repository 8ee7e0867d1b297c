// Stand-in for the platform class kd.bos.entity.AppMetadataCache: applications' metadata, read from the business application records (bos_devportal_bizapp).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetadataCache {
    /** The application with that number; its id is the record's id. */
    public static kd.bos.entity.AppInfo getAppInfo(String p0) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id, number", new QFilter[] { new QFilter("number", "=", p0) });
        if (app == null) {
            throw new KDBizException(ResManager.loadKDString("应用%s不存在。", "AppMetadataCache_0", "bos-stubs", p0));
        }
        return new AppInfo(String.valueOf(app.get("id")), app.getString("number"));
    }
}
