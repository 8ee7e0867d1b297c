// Stand-in of the cost-accounting-base application's class kd.macc.cad.servicehelper.CostObjectServiceHelper (cost objects generated from the cost-object rules).
package kd.macc.cad.servicehelper;

import java.util.List;
import java.util.Map;

public class CostObjectServiceHelper {

    /** Generates cost objects (cad_costobject) for the cost centers; keys type, msg, successQty, colReportId. */
    public static Map<String, String> importCostObject(Long userId, Long orgId, List<Long> costCenterIds, List<Long> manuOrgIds, String appNum, Object unused) {
        throw new UnsupportedOperationException("The cost-accounting-base application (kd.macc.cad.*): a working replacement in stubs");
    }
}
