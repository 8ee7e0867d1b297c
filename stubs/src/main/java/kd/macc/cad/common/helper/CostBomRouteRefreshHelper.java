// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.CostBomRouteRefreshHelper (cost BOM and cost route settings per material).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CostBomRouteRefreshHelper {

    /** Adds a cost BOM setting (cad_bomsetting) for each material of the org whose cost BOM has none; returns how many. */
    public static int refreshBom(Long orgId) {
        return refresh(orgId, "cad_costbom", "cad_bomsetting", "costbom");
    }

    /** Adds a cost route setting (cad_routersetting) for each material of the org whose cost route has none; returns how many. */
    public static int refreshRoute(Long orgId) {
        return refresh(orgId, "cad_router", "cad_routersetting", "router");
    }

    private static int refresh(Long orgId, String source, String setting, String refKey) {
        List<DynamicObject> settings = new ArrayList<>();
        List<Long> materials = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(source, "id,material", new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("billstatus", "=", "C")}, "id")) {
            long materialId = row.getLong("material");
            if (materialId == 0L || materials.contains(materialId) || QueryServiceHelper.exists(setting,
                    new QFilter[]{new QFilter("org", "=", orgId), new QFilter("material", "=", materialId)})) {
                continue;
            }
            materials.add(materialId);
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(setting);
            bill.set("billno", CodeRuleServiceHelper.getNumber(setting, bill, String.valueOf(orgId)));
            bill.set("billstatus", "C");
            bill.set("org", orgId);
            bill.set("material", materialId);
            bill.set(refKey, row.getLong("id"));
            settings.add(bill);
        }
        if (!settings.isEmpty()) {
            SaveServiceHelper.save(settings.toArray(new DynamicObject[0]));
        }
        return settings.size();
    }
}
