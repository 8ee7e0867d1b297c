package kd.macc.sca.formplugin.costreduction;

import kd.macc.sca.RunnerScripts;

/** The cost-reduction test data (org 100, cost account 200, period 102, P1 made of the semi-finished H1) and the script after it. */
public final class ReductData {
    private ReductData() {
    }

    public static String[] with(String... more) {
        return RunnerScripts.resource("/costreduction/reduct-data.txt", more);
    }

    /** The same data reduced by org + production org (CO-1, CO-2 made in plant 110, CO-3 in plant 120) and the script after it. */
    public static String[] withProductionOrgs(String... more) {
        return with(RunnerScripts.resource("/costreduction/prdorg-data.txt", more));
    }
}
