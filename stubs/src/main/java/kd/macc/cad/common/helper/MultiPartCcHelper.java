// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.MultiPartCcHelper (cost objects costed in several cost centers).
package kd.macc.cad.common.helper;

import java.util.Set;

public class MultiPartCcHelper {

    /** Registers the "costObjectId@costCenterId" pairs of cost objects costed in several cost centers (多部门成本核算); nothing to do for none. */
    public static void resolveMultipartCc(Set<String> costObjectAndCostCenterKeys) {
        if (costObjectAndCostCenterKeys == null || costObjectAndCostCenterKeys.isEmpty()) {
            return;
        }
        throw new UnsupportedOperationException("The cost-accounting-base application (kd.macc.cad.*): a working replacement in stubs");
    }
}
