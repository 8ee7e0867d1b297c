/*
 * Reads the cost parameter record of an accounting org and cost account from cad_sysparam, limited
 * to the costaccounttabpage tab. The object overload checks for null and passes the ids on to the
 * id overload, which builds the filter and reads through the cache.
 */
package kd.macc.sca.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 成本还原业务辅助类
 */
public class CostReductHelper {

    /**
     * 查询成本参数
     *
     * @param org         核算组织
     * @param costaccount 成本账本
     * @param appNum      适用产品
     * @return 参数页签数据包
     */
    public static DynamicObject getCostParam(DynamicObject org, DynamicObject costaccount, String appNum) {
        // A null org or cost account returns null without any query.
        if (org == null)
            return null;
        if (costaccount == null)
            return null;
        return getCostParam(org.getLong("id"), costaccount.getLong("id"), appNum);
    }

    /**
     * 查询成本参数
     *
     * @param orgId         核算组织
     * @param costaccountId 成本账本
     * @param appNum        适用产品
     * @return 参数页签数据包
     */
    public static DynamicObject getCostParam(Long orgId, Long costaccountId, String appNum) {
        QFilter qFilter = new QFilter("org", "=", orgId);
        qFilter.and(new QFilter("costaccount", "=", costaccountId));
        qFilter.and(new QFilter("tab", "=", "costaccounttabpage"));
        // An empty app number leaves the app unfiltered, so a record of any app may match.
        if (!StringUtils.isEmpty(appNum))
            qFilter.and(new QFilter("appnum", "=", appNum));
        Map<Object, DynamicObject> params = BusinessDataServiceHelper.loadFromCache("cad_sysparam", qFilter.toArray());
        // When several records match, the first value of the returned map is used.
        if (params.size() > 0)
            return params.values().iterator().next();
        return null;
    }


}
