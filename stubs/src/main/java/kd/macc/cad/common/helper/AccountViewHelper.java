// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.AccountViewHelper (accounts, bd_accountview).
package kd.macc.cad.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountViewHelper {

    /** Leaf accounts under the given accounts (a leaf yields itself); empty when none. */
    public static Set<Long> getLeafAccountViewByIds(Set<Long> accountIds) {
        Set<Long> leafIds = new LinkedHashSet<>();
        if (accountIds == null || accountIds.isEmpty()) {
            return leafIds;
        }
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id,longnumber,isleaf,accounttable",
                new QFilter[]{new QFilter("id", "in", accountIds)})) {
            if (Boolean.TRUE.equals(account.getBoolean("isleaf"))) {
                leafIds.add(account.getLong("id"));
                continue;
            }
            QFilter[] filters = new QFilter[]{new QFilter("accounttable", "=", account.get("accounttable")),
                    new QFilter("longnumber", "like", account.getString("longnumber") + "_%"),
                    new QFilter("isleaf", "=", Boolean.TRUE)};
            for (DynamicObject leaf : QueryServiceHelper.query("bd_accountview", "id", filters)) {
                leafIds.add(leaf.getLong("id"));
            }
        }
        return leafIds;
    }
}
