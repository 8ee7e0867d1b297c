// Stand-in for the platform's kd.bos.servicehelper.parameter.SystemParamServiceHelper: application parameters are records of the stand-in entity bos_appparameter (app, org, key, value).
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {
    private static final String ENTITY = "bos_appparameter";

    /**
     * The parameter {@code key} of application {@code appId} for the org: the record for that org,
     * else the application-wide record (org 0); null when neither exists. A value whose record names
     * a referenced entity (refentity) is returned as that entity's object loaded by the id held in
     * the value; otherwise the value text is returned. The view type and the fourth argument
     * (accounting book) do not select records here.
     */
    public static Object getAppParameter(String appId, String viewType, long orgId, long bookId, String key) {
        DynamicObject row = find(appId, orgId, key);
        if (row == null && orgId != 0L) {
            row = find(appId, 0L, key);
        }
        if (row == null) {
            return null;
        }
        String value = row.getString("paramvalue");
        String refEntity = row.getString("refentity");
        if (refEntity == null || refEntity.trim().isEmpty()) {
            return value;
        }
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(value.trim()), refEntity.trim());
    }

    private static DynamicObject find(String appId, long orgId, String key) {
        return QueryServiceHelper.queryOne(ENTITY, "paramvalue,refentity", new QFilter[]{
                new QFilter("appid", "=", appId), new QFilter("org", "=", orgId), new QFilter("paramkey", "=", key)});
    }
}
