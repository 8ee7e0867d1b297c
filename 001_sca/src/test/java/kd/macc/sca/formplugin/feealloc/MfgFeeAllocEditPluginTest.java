/*
 * Each test replays the shared DATA lines through run() and then its own commands. DATA has one
 * org whose cost account 21 has the current period 2024-01. It also has three cost centers with
 * duty 4 and one cost center, CC9, with duty 5. Two bills belong to CC9: FA-01 for 2024-01, with
 * allocstatus 1, amount 100 and three benefit rows without values, and FA-02 for 2024-02, with
 * allocstatus 2 and one allocated row.
 */
package kd.macc.sca.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.RunnerScripts;


/**
 * Manufacturing overhead allocation (sca_mfgfeealloc): the list of the cost account's current period, allocation values
 * edited on the bill, confirm and unconfirm.
 */
class MfgFeeAllocEditPluginTest {

    private static final String[] DATA = {
        "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"工厂一\",\"masterid\":100,\"dutyentry\":[{\"duty\":\"10\"}]}]",
        "load bd_period [{\"id\":202401,\"number\":\"2024-01\",\"name\":\"2024-01\",\"begindate\":\"2024-01-01\",\"enddate\":\"2024-01-31\"},"
            + "{\"id\":202402,\"number\":\"2024-02\",\"name\":\"2024-02\",\"begindate\":\"2024-02-01\",\"enddate\":\"2024-02-29\"}]",
        "load cal_bd_costaccount [{\"id\":21,\"number\":\"CA1\",\"name\":\"主账簿\",\"calorg\":100}]",
        "load cal_sysctrlentity [{\"id\":31,\"org\":100,\"entry\":[{\"costaccount\":21,\"startperiod\":202401,\"currentperiod\":202401,\"isenabled\":true}]}]",
        "load bos_costcenter [{\"id\":41,\"number\":\"CC1\",\"name\":\"一车间\",\"accountorg\":100,\"orgduty\":4},"
            + "{\"id\":42,\"number\":\"CC2\",\"name\":\"二车间\",\"accountorg\":100,\"orgduty\":4},"
            + "{\"id\":43,\"number\":\"CC3\",\"name\":\"三车间\",\"accountorg\":100,\"orgduty\":4},{\"id\":44,\"number\":\"CC9\",\"name\":\"辅助车间\",\"accountorg\":100,\"orgduty\":5}]",
        "load sca_mfgfeealloc [{\"id\":951,\"billno\":\"FA-01\",\"allocstatus\":\"1\",\"appnum\":\"sca\",\"org\":100,\"costaccount\":21,\"period\":202401,"
            + "\"costcenter\":44,\"amount\":100,\"entryentity\":[{\"benefcostcenter\":41},{\"benefcostcenter\":42},{\"benefcostcenter\":43}]},"
            + "{\"id\":952,\"billno\":\"FA-02\",\"allocstatus\":\"2\",\"appnum\":\"sca\",\"org\":100,\"costaccount\":21,\"period\":202402,"
            + "\"costcenter\":44,\"amount\":50,\"entryentity\":[{\"benefcostcenter\":41,\"allocvalue\":1,\"allocamt\":50}]}]",
        "org 100",
        "app sca" };

    /**
     * Hands DATA and the test's lines to RunnerScripts.runFresh as one script.
     */
    private static String run(String... more) {
        return RunnerScripts.runFresh(DATA, more);
    }

    @Test
    void allocationValuesSpreadTheAmountAndConfirmLocksTheEntries() {
        // All three entries get allocvalue 1. Print shows the bill before confirm and unconfirm
        // each store their status.
        String out = run("list sca_mfgfeealloc", "filter costaccount.name 21", "openrow 0",
                "setrow entryentity 0 allocvalue 1", "setrow entryentity 1 allocvalue 1", "setrow entryentity 2 allocvalue 1", "print",
                "op confirm", "records sca_mfgfeealloc allocstatus", "op unconfirm", "records sca_mfgfeealloc allocstatus");
        // the list shows the bill of the account's current period only
        assertTrue(out.contains("[list] sca_mfgfeealloc: 3 row(s)") && !out.contains("billno=FA-02"), out);
        // 100 over 1/1/1: the rounding remainder goes to the first of the largest rows; a manual allocation now
        assertTrue(out.contains("[0] allocamt=33.34 allocvalue=1"), out);
        // 100 / 3 = 33.333…, so each row rounds to 33.33. That leaves 0.01, which lands on entry 0
        // as 33.34, and the three add back to 100.
        assertTrue(out.contains("[1] allocamt=33.33 allocvalue=1"), out);
        assertTrue(out.contains("[2] allocamt=33.33 allocvalue=1"), out);
        assertTrue(out.contains("alloctype = 2"), out);
        // Confirm disables the entries and the cost driver, and unconfirm enables them again.
        assertTrue(out.contains("> op confirm\n[operation] confirm succeeded\n[enable=false] entryentity\n[enable=false] costdriver"), out);
        assertTrue(out.contains("> op unconfirm\n[operation] unconfirm succeeded\n[enable=true] entryentity\n[enable=true] costdriver"), out);
        // confirm stores the confirmed status 2, unconfirm the allocated status 1
        assertTrue(out.contains("id=951, allocstatus=2\n") && out.contains("id=951, allocstatus=1\n"), out);
    }

    @Test
    void theLinkOfAWaitingBillStartsItsAllocationAndOpensIt() {
        String out = run("list sca_mfgfeealloc", "filter costaccount.name 21", "link 0 billno");
        // Following FA-01's link runs a donothing operation and opens the bill by pk 951 in edit
        // status.
        assertTrue(out.contains("> link 0 billno\n[operation] donothing succeeded\n[show form] sca_mfgfeealloc pk 951 status EDIT"), out);
    }

    @Test
    void aConfirmedBillOpensLocked() {
        // FA-02 has allocstatus 2, so it opens with its entries and cost driver disabled and
        // advcontoolbarap hidden.
        String out = run("edit sca_mfgfeealloc 952");
        assertTrue(out.contains("[enable=false] entryentity\n[enable=false] costdriver\n[visible=false] advcontoolbarap"), out);
    }

    @Test
    void theBenefitingCostCenterLookupIsLimitedToTheBillsOrg() {
        // The lookup on row 0's benefit cost center filters only on accountorg 100, with no
        // condition on duty.
        String out = run("edit sca_mfgfeealloc 951", "f7 benefcostcenter 0");
        assertTrue(out.contains("[lookup] bos_costcenter for benefcostcenter filters [accountorg = 100]"), out);
    }
}
