// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.CostTypeHelper (cost type settings).
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostTypeHelper {

    /** Whether the cost type (cad_costtype) enables material versions; false when there is no such cost type. */
    public static boolean isUseMatVersion(long costTypeId) {
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "enablematversion", new QFilter[]{new QFilter("id", "=", costTypeId)});
        return costType != null && costType.getBoolean("enablematversion");
    }
}
