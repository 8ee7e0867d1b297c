/*
 * Runs the difference-allocation wizard on load lines read from a resource file, and checks both
 * the full allocation and the check-only path. The wizard opens a task page. The test waits for
 * the task with waitForTask, then continues on the same session with runOnCurrent to read
 * progress, pages and reports. A cost-account parameter with the overall strategy makes the wizard
 * refuse the calculation.
 */
package kd.macc.sca.formplugin.restore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;
import kd.macc.sca.RunnerScripts;

class DiffCalcWizardsTest {
    /**
     * The resource holding the shared load lines, which RunnerScripts.resource puts before each
     * test's steps.
     */
    private static final String DATA = "/restore/diffcalc-data.txt";

    @Test
    void diffAllocationRunsToTheResultPageAndSplitsTheDifference() throws Exception {
        // Period 102 is 2024-02.
        String out = Runner.runFresh(RunnerScripts.resource(DATA, "app sca", "open sca_differencecalcwizards", "set period 102", "op diffcalc"));
        assertTrue(out.contains("[opened] sca_difftaskrunning"), out);
        RunnerScripts.waitForTask();
        // The check report is asked for difference type G of cost center CC1 and product P1, and
        // the actual cost report is asked for period 102.
        out = RunnerScripts.runOnCurrent("progress 1", "pages",
                "report sca_diffalloccheckrpt {\"forg\":100,\"costacc\":200,\"currency\":7,\"headperiod\":102,\"costcenter\":[\"CC1\"],\"product\":[\"P1\"],\"showdiffdetail\":true,\"showdiffonly\":true,\"difftypes\":\"G\"}",
                "report sca_outlaycostsreport {\"org\":100,\"costaccount\":200,\"currency\":7,\"fperiod\":[102],\"displaymodel\":1}");
        assertTrue(out.contains("[progress] diffprogressbarap 100%"), out);
        assertTrue(out.contains("sca_restorecalcend"), out);
        // 600 carried in + 400 this period, finished 80 / (40 × 0.5 + 80) → 800 completed, 200 ending WIP
        assertTrue(out.contains("difftype=G, diffamt=1000, compamt=800, endamt=200, allocamt=1000, balance=0"), out);
        // the actual cost report reads the split back from sca_diffcalcresult
        assertTrue(out.contains("[report] sca_outlaycostsreport: 1 row"), out);
        // The completed quantity 80 carries the 800 completed share of the split as its
        // difference.
        assertTrue(out.contains("compqty=80, compamt=3600, comporddiff=800"), out);
        // The ending WIP quantity 40 carries the remaining 200 share.
        assertTrue(out.contains("endqty=40, endamt=800, endorddiff=200"), out);
    }

    @Test
    void checkButtonRunsTheCheckAloneAndShowsItsReport() throws Exception {
        // check opens a dialog listing the check items, and btnok starts the run.
        String out = Runner.runFresh(RunnerScripts.resource(DATA, "app sca", "open sca_differencecalcwizards", "set period 102", "op check",
                "click btnok"));
        // The seventh row of that list is item DIFFCHECK07.
        assertTrue(out.contains("entryentity[6].checkitem = DIFFCHECK07"), out);
        assertTrue(out.contains("[opened] sca_difftaskrunning"), out);
        RunnerScripts.waitForTask();
        out = RunnerScripts.runOnCurrent("progress 1", "print");
        assertTrue(out.contains("[opened] sca_restore_calcreport"), out);
        assertTrue(out.contains("caption 差异分摊计算合法性检查报告"), out);
        assertTrue(out.contains("period = 202402 2024-02 {id=102}"), out);
        // The first item, this period's cost calculation result, passed.
        assertTrue(out.contains("[1] item=本期成本计算结果 param=通过"), out);
    }

    @Test
    void overallStrategyRefusesTheCalculation() {
        String out = Runner.runFresh(RunnerScripts.resource(DATA,
                "load cad_sysparam [{\"id\":1700,\"org\":100,\"costaccount\":200,\"tab\":\"costaccounttabpage\",\"appnum\":\"sca\",\"reductstrategy\":\"OVERALL_REDUCT\"}]",
                "app sca", "open sca_differencecalcwizards", "op diffcalc"));
        // The message says the overall allocation strategy must be changed to itemized allocation
        // before the calculation can be enabled.
        assertTrue(out.contains("不能启用差异分摊计算。当前差异分摊策略是综合分摊，需要调整为分项分摊才可以启用。"), out);
    }
}
