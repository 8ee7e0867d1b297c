/*
 * Exercises the difference carry-over rule grid: saved rows are read back on reopening, a repeated
 * org, cost center and bill is refused, and picking a cost center fills in its org.
 */
package kd.macc.sca.formplugin.difftransfer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.RunnerScripts;

class DiffRuleSettingEditPluginTest {
    /**
     * Both rows share org 100, cost center 60 and the unabsorbed difference bill, so saving them
     * together breaks the uniqueness rule. Row 1 has no rule or rate.
     */
    private static final String[] DATA = {
            "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org 1\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
            "load bos_costcenter [{\"id\":60,\"number\":\"CC1\",\"name\":\"Line 1\",\"accountorg\":100,\"orgduty\":4}]",
            "app sca",
            "open sca_diffrulesetting",
            "addrow paramlist 2",
            "setrow paramlist 0 org 100",
            "setrow paramlist 0 costcenter 60",
            "setrow paramlist 0 carryoverbill UNABSORBDIFF",
            "setrow paramlist 0 diffrule MANUAL",
            "setrow paramlist 0 rate 0.4",
            "setrow paramlist 1 org 100",
            "setrow paramlist 1 costcenter 60",
            "setrow paramlist 1 carryoverbill UNABSORBDIFF" };

    @Test
    void savedRulesAreReadBackIntoTheGrid() {
        // Row 1 is deleted first so the save passes, then the form is closed and reopened to print
        // the stored row.
        String out = run("delrow paramlist 1", "op op_save", "close", "open sca_diffrulesetting", "print");
        assertTrue(out.contains("保存成功。"), out);
        assertTrue(out.contains("[0] carryoverbill=UNABSORBDIFF costcenter=CC1 Line 1 {id=60} diffrule=MANUAL org=ORG1 Org 1 {id=100} rate=0.4"), out);
    }

    @Test
    void aRepeatedOrgCostCenterAndBillIsRefused() {
        String out = run("op op_save");
        // The clash is reported on row 2, the later of the two rows, with org, cost center and
        // bill given by their display names.
        assertTrue(out.contains("第2行，核算组织：Org 1 + 成本中心：Line 1 + 参与结转单据：未吸收差异单 已存在。"), out);
        assertTrue(out.contains("[operation cancelled] op_save"), out);
    }

    @Test
    void aCostCenterPickedOnARowWithoutOrgStaysAndBringsItsOrg() {
        // Row 2 gets only cost center 60, and its org is filled from that cost center's accountorg
        // 100.
        String out = run("addrow paramlist", "setrow paramlist 2 costcenter 60", "print");
        assertTrue(out.contains("[2] carryoverbill= costcenter=CC1 Line 1 {id=60} diffrule= org=ORG1 Org 1 {id=100}"), out);
    }

    private static String run(String... more) {
        return RunnerScripts.runFresh(DATA, more);
    }
}
