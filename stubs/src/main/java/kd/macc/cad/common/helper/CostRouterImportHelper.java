// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.CostRouterImportHelper (PDM process routes into cost routes).
package kd.macc.cad.common.helper;

public class CostRouterImportHelper {

    /** Imports the org's PDM process routes into cost routes (cad_router); the number imported. */
    public static int syncPdmProcessRoute(Long orgId) {
        throw new UnsupportedOperationException("The cost-accounting-base application (kd.macc.cad.*): a working replacement in stubs");
    }
}
