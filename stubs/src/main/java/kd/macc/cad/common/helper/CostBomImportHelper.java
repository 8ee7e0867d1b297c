// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.CostBomImportHelper (BOM synchronisation into cost BOMs).
package kd.macc.cad.common.helper;

public class CostBomImportHelper {

    /** Synchronises the org's BOMs into cost BOMs (cad_costbom); the number imported. */
    public static int syncBom(Long orgId) {
        throw new UnsupportedOperationException("The cost-accounting-base application (kd.macc.cad.*): a working replacement in stubs");
    }
}
