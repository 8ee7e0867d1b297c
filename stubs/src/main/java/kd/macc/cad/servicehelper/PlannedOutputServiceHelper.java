// Stand-in of the cost-accounting-base application's class kd.macc.cad.servicehelper.PlannedOutputServiceHelper (import of planned output).
package kd.macc.cad.servicehelper;

import java.util.List;
import java.util.Map;

public class PlannedOutputServiceHelper {

    /** Imports planned output (cad_plannedoutputbill) for the cost centers; keys type, msg, successQty, colReportId. */
    public static Map<String, String> importPlannedOut(Long orgId, List<Long> costCenterIds, Object third, Object fourth, String appNum, Object last) {
        throw new UnsupportedOperationException("The cost-accounting-base application (kd.macc.cad.*): a working replacement in stubs");
    }
}
