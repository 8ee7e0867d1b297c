/*
 * Looks up the currency id of a cost account's calculation policy with a single query on
 * cal_bd_costaccount.
 */
package kd.macc.sca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CurrencyHelper {

    /**
     * 成本账簿的核算政策所用币别；账簿不存在时为 null
     */
    public static Long getCurrencyByCostAccountId(Long costAccountId) {
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency currency",
                new QFilter[] { new QFilter("id", "=", costAccountId) });
        // Only a missing account yields null; otherwise the id is read from the aliased currency
        // column.
        return costAccount == null ? null : costAccount.getLong("currency");
    }
}
