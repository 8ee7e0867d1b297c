// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.CostRouterImportHelper (cost routes synchronised from the audited PDM process routes).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CostRouterImportHelper {

    /** Creates a cost route (cad_router) for each audited process route (pdm_route) of the org not synchronised yet; returns how many. */
    public static int syncPdmProcessRoute(Long orgId) {
        List<DynamicObject> routers = new ArrayList<>();
        for (DynamicObject route : BusinessDataServiceHelper.load("pdm_route", "id,material,entryentity.operation",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("billstatus", "=", "C")})) {
            if (QueryServiceHelper.exists("cad_router", new QFilter[]{new QFilter("srcrouteid", "=", route.getPkValue())})) {
                continue;
            }
            DynamicObject router = BusinessDataServiceHelper.newDynamicObject("cad_router");
            router.set("billno", CodeRuleServiceHelper.getNumber("cad_router", router, String.valueOf(orgId)));
            router.set("billstatus", "C");
            router.set("org", orgId);
            router.set("material", route.getLong("material_id") == 0L ? null : Long.valueOf(route.getLong("material_id")));
            router.set("srcrouteid", route.getPkValue());
            for (DynamicObject row : route.getDynamicObjectCollection("entryentity")) {
                long operationId = row.getLong("operation_id");
                router.getDynamicObjectCollection("entryentity").addNew().set("operation", operationId == 0L ? null : Long.valueOf(operationId));
            }
            routers.add(router);
        }
        if (!routers.isEmpty()) {
            SaveServiceHelper.save(routers.toArray(new DynamicObject[0]));
        }
        return routers.size();
    }
}
