// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.MfgfeeBillHelper (manufacturing-fee bill import from inner systems).
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.cad.common.output.ExecuteResult;

public class MfgfeeBillHelper {

    /** Imports manufacturing-fee bills from GL / AP per the import schemes of the org. */
    public static ExecuteResult importMfgFeeBillBySys(Long orgId, Set<Long> costAccountIds, List<Object> costCenterIds, Map<String, Object> params) {
        throw new UnsupportedOperationException("The cost-accounting-base application (kd.macc.cad.*): a working replacement in stubs");
    }
}
