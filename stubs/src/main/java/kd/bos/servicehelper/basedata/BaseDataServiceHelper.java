// Stand-in for the platform's kd.bos.servicehelper.basedata.BaseDataServiceHelper: base data visible to an org (the stand-in shares every record with every org).
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** The business orgs of an accounting system under the given accounting orgs (bd_accountingsys.bizorgentry). */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getAccountingSysBizOrg(long accountingSysId, Long[] accountingOrgIds) {
        QFilter f = new QFilter("id", "=", accountingSysId);
        if (accountingOrgIds != null) {
            f.and(new QFilter("bizorgentry.bizacctorg", "in", accountingOrgIds));
        }
        return kd.bos.servicehelper.QueryServiceHelper.query("bd_accountingsys",
                "id,bizorgentry.bizacctorg bizacctorg,bizorgentry.bizorg bizorg", new QFilter[] {f});
    }

    /** Base data are shared with every org in the stand-in: a filter that every record passes. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return QFilter.of("1=1");
    }

    public static QFilter getBaseDataFilter(String entity, java.util.List<Long> orgIds, boolean includeDisabled) {
        return QFilter.of("1=1");
    }

    public static kd.bos.dataentity.entity.DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        return kd.bos.servicehelper.QueryServiceHelper.query(entity, selectFields,
                new QFilter[] {getBaseDataFilter(entity, orgId), filter});
    }
}
