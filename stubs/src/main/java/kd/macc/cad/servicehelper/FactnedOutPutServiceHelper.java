// Stand-in of the cost-accounting-base application's class kd.macc.cad.servicehelper.FactnedOutPutServiceHelper (import of completed output).
package kd.macc.cad.servicehelper;

import java.util.List;
import java.util.Map;

public class FactnedOutPutServiceHelper {

    /** Imports completed output (cad_factnedoutputbill) for the cost centers; keys type, msg, successQty, colReportId. */
    public static Map<String, String> importCompletion(Long userId, Long orgId, List<Long> costCenterIds, List<Long> manuOrgIds, String appNum, Object unused) {
        throw new UnsupportedOperationException("The cost-accounting-base application (kd.macc.cad.*): a working replacement in stubs");
    }
}
