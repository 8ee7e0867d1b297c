/*
 * Checks the unabsorbed-cost init bill's edit form: the difference total it keeps on save, and the
 * cost account it needs before a new bill can open.
 */
package kd.macc.sca.formplugin.init;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;
import kd.macc.sca.formplugin.MaintenanceData;

class UnabsorbInitEditPluginTest {
    /**
     * The org and the referenced cost center, element and sub-element come from
     * MaintenanceData.run's data. The test adds two rows and fills only the amount on the second.
     */
    @Test
    void differenceTotalIsTheSumOfTheEntryAmounts() {
        String out = MaintenanceData.run(
                "app sca",
                "list sca_unabsorbinit",
                "op new",
                "addrow entryentity 2",
                "setrow entryentity 0 costcenter 200",
                "setrow entryentity 0 element 2",
                "setrow entryentity 0 subelement 501",
                "setrow entryentity 0 amount 100",
                "setrow entryentity 1 amount 25.5",
                "op save",
                "print");
        assertTrue(out.contains("org = O1 Org1 {id=100}"), out);
        assertTrue(out.contains("[operation] save succeeded"), out);
        // difftotal is 100 + 25.5 = 125.5, so the second row counts even though it has no cost
        // center.
        assertTrue(out.contains("difftotal = 125.5"), out);
    }

    @Test
    void newFromTheListNeedsACostAccount() {
        String out = Runner.runFresh(
                "load bos_org [{\"id\":100,\"number\":\"O1\",\"name\":\"Org1\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
                "app sca",
                "list sca_unabsorbinit",
                "op new");
        // With only the org loaded there is no cost account to default, so new stops with the tip
        // asking the user to choose a cost account first.
        assertTrue(out.contains("[tip] 请先选择成本账簿。"), out);
    }
}
