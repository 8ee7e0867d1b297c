// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.MatHelper (material base units).
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MatHelper {

    /** Material id -> base unit id. */
    public static Map<Long, Long> getMatBaseUnit(Set<Long> materialIds) {
        Map<Long, Long> units = new HashMap<>();
        if (materialIds == null || materialIds.isEmpty()) {
            return units;
        }
        for (DynamicObject row : QueryServiceHelper.query("bd_material", "id,baseunit.id baseunit", new QFilter[]{new QFilter("id", "in", materialIds)})) {
            units.put(row.getLong("id"), row.getLong("baseunit"));
        }
        return units;
    }
}
