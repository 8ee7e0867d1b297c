// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.MultiPartCcHelper (cost objects costed in several cost centers).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MultiPartCcHelper {

    /**
     * Records, for each "costObjectId@costCenterId" pair, that the cost object is also costed in that cost center
     * (多部门成本核算): the cost center is added to the cost object's other cost centers (mulccentry) unless it is its own
     * cost center or already listed. Nothing to do for none.
     */
    public static void resolveMultipartCc(Set<String> costObjectAndCostCenterKeys) {
        if (costObjectAndCostCenterKeys == null || costObjectAndCostCenterKeys.isEmpty()) {
            return;
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (String key : costObjectAndCostCenterKeys) {
            String[] parts = key.split("@");
            if (parts.length != 2) {
                continue;
            }
            long costCenterId = Long.parseLong(parts[1]);
            DynamicObject costObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(parts[0]), "cad_costobject");
            if (costObject == null || costObject.getLong("costcenter_id") == costCenterId) {
                continue;
            }
            boolean listed = false;
            for (DynamicObject row : costObject.getDynamicObjectCollection("mulccentry")) {
                listed = listed || row.getLong("costcenter_id") == costCenterId;
            }
            if (!listed) {
                costObject.getDynamicObjectCollection("mulccentry").addNew().set("costcenter", costCenterId);
                if (!changed.contains(costObject)) {
                    changed.add(costObject);
                }
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
