/*
 * Exercises the cost close-account form over the production orgs of org 100. The tests close a
 * selected row, reopen it, refuse a close with nothing selected, and open with no production org
 * at all. Data is built from a fixed plant set plus a start-cost row whose init flag each test
 * chooses, and is run through MaintenanceData.run.
 */
package kd.macc.sca.formplugin.closeaccount;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.RunnerScripts;
import kd.macc.sca.formplugin.MaintenanceData;

class CostCloseAccountPluginTest {
    /**
     * Org 101 has duty 04 and sits under org 100 in structure view 04, so it is listed as a
     * production org. Account 11 divides by manufacturing org and its current period is 202401,
     * the period a close records.
     */
    private static final String[] PLANT = {
        "load bos_org [{\"id\":101,\"number\":\"O2\",\"name\":\"Plant A\",\"dutyentry\":[{\"duty\":\"04\"}]}]",
        "load bos_org_structure [{\"view\":\"04\",\"org\":101,\"parent\":100}]",
        "load cal_bd_costaccount [{\"id\":11,\"number\":\"CA2\",\"name\":\"Book2\",\"calorg\":100,\"calpolicy\":1,\"dividebasis\":\"manuorg\"}]",
        "load cal_sysctrlentity [{\"org\":100,\"entry\":[{\"costaccount\":11,\"startperiod\":202401,\"currentperiod\":202401,\"isenabled\":true}]}]",
        "load cad_costobject [{\"id\":401,\"billno\":\"CO2\",\"name\":\"Plant obj\",\"org\":100,\"manuorg\":101,\"costcenter\":200,\"material\":300}]",
        "load sca_calcresult [{\"org\":100,\"costobject\":401,\"costaccount\":11,\"period\":202401}]" };

    /**
     * Joins PLANT, the start-cost row with the given initialised flag, and the caller's lines into
     * one script.
     */
    private static String run(boolean initialised, String... lines) {
        String started = "load sca_startstdcost [{\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":11,\"isenabled\":true,\"isinit\":"
                + initialised + "}]}]";
        return MaintenanceData.run(RunnerScripts.join(RunnerScripts.join(PLANT, started), lines));
    }

    @Test
    void closingARowRecordsTheCurrentPeriodAndReopeningClearsIt() {
        // Close is clicked twice before reopening. The assertions look only for a closed state and
        // a reopened state, so the second click's own result is not pinned down.
        String out = run(true, "open sca_closeaccount", "select entryentity 0", "item btn_closeaccount", "item btn_closeaccount",
                "item btn_uncloseaccount");
        assertTrue(out.contains("entryentity[0].manuorg = O2 Plant A {id=101}"), out);
        // A successful close writes the current period 202401 and result A on the row.
        assertTrue(out.contains("entryentity[0].closeperiod = 202401 2024-01 {id=202401}\n  entryentity[0].result = A"), out);
        assertTrue(out.contains("entryentity[0].log = 生产组织Plant A+成本账簿Book2当前期间已关账"), out);
        // Reopening clears the close period and sets the result to C.
        assertTrue(out.contains("entryentity[0].closeperiod = null\n  entryentity[0].result = C"), out);
    }

    @Test
    void closingWithNoRowSelectedIsRefused() {
        String out = run(false, "open sca_closeaccount", "item btn_closeaccount");
        assertTrue(out.contains("[tip] 没有选中行"), out);
    }

    @Test
    void anOrgWithoutProductionOrgsOpensAnEmptyList() {
        // Only the account row and the period-control row are loaded, leaving out org 101, its
        // structure link, the cost object and its result. No production org is found, and the form
        // must open with zero rows and no exception.
        String out = MaintenanceData.run(PLANT[2], PLANT[3],
                "load sca_startstdcost [{\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":11,\"isenabled\":true,\"isinit\":true}]}]",
                "open sca_closeaccount", "print");
        assertTrue(!out.contains("[exception]") && out.contains("entryentity: 0 row(s)"), out);
    }
}
