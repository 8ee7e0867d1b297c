// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.ProAllocStdHelper (one product allocation standard per cost account).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProAllocStdHelper {

    /** Numbers (comma separated) of the other bills of the entity that use the cost account; empty when none. */
    public static String checkExistProAllocStd(Object costAccountId, Object currentBillPk, String entityNumber) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("costaccount", "=", costAccountId));
        if (currentBillPk != null) {
            filters.add(new QFilter("id", "!=", currentBillPk));
        }
        List<String> billNos = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "billno", filters.toArray(new QFilter[0]))) {
            billNos.add(row.getString("billno"));
        }
        return String.join(",", billNos);
    }
}
