/*
 * Checks that an automatic scheme step of the finish-calculation wizard confirms only the finished
 * cost object: it builds period-end calculated data, appends the scheme run, runs everything in a
 * fresh runner and lists the confirmation records.
 */
package kd.macc.sca.business.invocation.executor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.RunnerScripts;
import kd.macc.sca.formplugin.calc.StdCostCalcData;

class AutofinishCalclogExecutorTest {

    @Test
    void finishCalculationStepSettlesTheFinishedCostObjectOfTheSchemeAccount() {
        String[] calculated = StdCostCalcData.with("load bos_user [{\"id\":1,\"number\":\"u1\",\"name\":\"User 1\"}]",
                "call CostCalcService periodEndCalc [\"{\\\"orgId\\\": 100, \\\"costAccountId\\\": 200, \\\"periodId\\\": 101}\"]");
        // The scheme runs on cost account 200, the same costAccountId the period-end calculation
        // used, so it works on the calculated results.
        String out = RunnerScripts.runFresh(RunnerScripts.join(calculated, SchemeScript.runScheme("sca", 200, "sca_finishcalwizards", "AUTOCALC")),
                "records sca_costconfirm costobject.number,costaccount.number");
        // CO-2 is finished (50 of 50) and confirmed; CO-1 (60 of 100) is not
        assertTrue(out.contains("[records] sca_costconfirm: 1") && out.contains("costobject.number=CO-2, costaccount.number=CA1"), out);
    }
}
