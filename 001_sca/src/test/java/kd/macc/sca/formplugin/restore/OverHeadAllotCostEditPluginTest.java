/*
 * Checks that an overhead allocation bill with allocation mold C refuses to save until each row
 * has both an expense item and a cost driver.
 */
package kd.macc.sca.formplugin.restore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.formplugin.MaintenanceData;

class OverHeadAllotCostEditPluginTest {
    @Test
    void aBasicProductionStandardNeedsADriverOnEveryRow() {
        // Cost account 10 is enabled and initialised in sca, and driver 701 allocates to cost
        // objects.
        String out = MaintenanceData.run(
                "load sca_startstdcost [{\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":10,\"isenabled\":true,\"isinit\":true}]}]",
                "load er_expenseitemedit [{\"id\":600,\"number\":\"E1\",\"name\":\"Power\",\"isleaf\":true}]",
                "load cad_costdriver [{\"id\":701,\"number\":\"D2\",\"name\":\"Output\",\"allocclass\":\"COSTOBJECT\",\"appnum\":\"sca\"}]",
                "app sca",
                "list sca_overheadallotcost",
                "op new",
                "set org 100",
                "set costcenter 200",
                "setrow entryentity 0 expenseitem 600",
                "op save",
                "setrow entryentity 0 costdriver 701",
                "op save",
                "print");
        assertTrue(out.contains("allocmold = C"), out);
        // The first save fails on row 1, which has an expense item but no driver.
        assertTrue(out.contains("[operation error] 保存失败。请维护第1行费用项目/分配标准。"), out);
        assertTrue(out.contains("[operation] save succeeded"), out);
        // The number comes from the save that succeeded, so the refused save used none.
        assertTrue(out.contains("billno = OVERHEADALLOTCOST000001"), out);
    }
}
