// Stand-in of the cost-accounting-base application's class kd.macc.cad.servicehelper.ResourceUseServiceHelper (resource-use collection).
package kd.macc.cad.servicehelper;

import java.util.List;
import java.util.Map;

public class ResourceUseServiceHelper {

    /** Collects resource use (sca_resourceuse) for the cost centers; keys type, msg, successQty, colReportId. */
    public static Map<String, String> importResourceUse(Long userId, Long orgId, List<Long> costCenterIds, List<Long> manuOrgIds, String appNum) {
        throw new UnsupportedOperationException("The cost-accounting-base application (kd.macc.cad.*): a working replacement in stubs");
    }
}
