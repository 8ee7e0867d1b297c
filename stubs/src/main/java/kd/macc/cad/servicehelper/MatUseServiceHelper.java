// Stand-in of the cost-accounting-base application's class kd.macc.cad.servicehelper.MatUseServiceHelper (material-use collection).
package kd.macc.cad.servicehelper;

import java.util.List;
import java.util.Map;

public class MatUseServiceHelper {

    /** Collects material use into the entity (sca_matusecollect / aca_matusecollect); keys type, msg, successQty, colReportId. */
    public static Map<String, String> importMatUse(Long userId, Long orgId, List<Long> costCenterIds, List<Long> manuOrgIds, String appNum, String entityNumber) {
        throw new UnsupportedOperationException("The cost-accounting-base application (kd.macc.cad.*): a working replacement in stubs");
    }
}
