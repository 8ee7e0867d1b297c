// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.CostBomRouteRefreshHelper (refresh of cost BOM / cost route settings).
package kd.macc.cad.common.helper;

public class CostBomRouteRefreshHelper {

    /** Refreshes the org's cost BOM settings (cad_bomsetting); the number refreshed. */
    public static int refreshBom(Long orgId) {
        throw new UnsupportedOperationException("The cost-accounting-base application (kd.macc.cad.*): a working replacement in stubs");
    }

    /** Refreshes the org's cost route settings (cad_routersetting); the number refreshed. */
    public static int refreshRoute(Long orgId) {
        throw new UnsupportedOperationException("The cost-accounting-base application (kd.macc.cad.*): a working replacement in stubs");
    }
}
