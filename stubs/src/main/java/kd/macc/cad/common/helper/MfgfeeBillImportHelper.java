// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.MfgfeeBillImportHelper (scheduled manufacturing-fee bill import).
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.cad.common.output.ExecuteResult;

public class MfgfeeBillImportHelper {

    /** Same operation as MfgfeeBillHelper.importMfgFeeBillBySys, for the scheduled run. */
    public static ExecuteResult importMfgFeeBillBySys(Long orgId, Set<Long> costAccountIds, List<Object> costCenterIds, Map<String, Object> params) {
        return MfgfeeBillHelper.importMfgFeeBillBySys(orgId, costAccountIds, costCenterIds, params);
    }
}
