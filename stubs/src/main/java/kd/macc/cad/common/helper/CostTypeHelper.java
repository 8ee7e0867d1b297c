// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.CostTypeHelper (cost type settings).
package kd.macc.cad.common.helper;

public class CostTypeHelper {

    /** Whether the cost type uses material versions; the cost type entity is not part of this repository's data. */
    public static boolean isUseMatVersion(long costTypeId) {
        throw new UnsupportedOperationException("The cost-accounting-base application (kd.macc.cad.*): a working replacement in stubs");
    }
}
