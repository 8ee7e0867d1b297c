package kd.macc.sca.formplugin.calc;

import kd.macc.sca.RunnerScripts;

/**
 * The runner lines that load one org, cost account and period, a cost center, two cost objects with standard costs,
 * material and fee allocations, planned and completed output (calc/stdcost-data.txt), followed by the given lines.
 */
public final class StdCostCalcData {

    private StdCostCalcData() {
    }

    public static String[] with(String... lines) {
        return RunnerScripts.resource("/calc/stdcost-data.txt", lines);
    }
}
