/*
 * Exercises the equivalent coefficient bill: save checks, filling in the period, material and
 * difference coefficient, batch fill down a column, and the confirmation when the cost account is
 * cleared. Runs go through MaintenanceData.run. Some tests extend NEW_BILL_WITH_TWO_ROWS through
 * RunnerScripts.join.
 */
package kd.macc.sca.formplugin.equivalent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.RunnerScripts;
import kd.macc.sca.formplugin.MaintenanceData;

class EquivalentEditPluginTest {
    /** A new bill of cost account 10 whose second of two rows holds cost center 200 and cost object 400. */
    private static final String[] NEW_BILL_WITH_TWO_ROWS = {
            "load sca_startstdcost [{\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":10,\"isenabled\":true,\"isinit\":true}]}]",
            "app sca",
            "list sca_equivalent",
            "op new",
            "set costaccount 10",
            "addrow entryentity 2",
            "setrow entryentity 1 costcenter 200",
            "setrow entryentity 1 costobject 400"};

    @Test
    void coefficientIsSavedForTheCurrentPeriodAndCopiedToTheDifferenceCoefficient() {
        // The first save has no rows and is refused. The second, with cost object 410 and
        // coefficient 0.5, succeeds.
        String out = MaintenanceData.run(
                "load sca_startstdcost [{\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":10,\"isenabled\":true,\"isinit\":true}]}]",
                "load cad_costobject [{\"id\":410,\"billno\":\"CO9\",\"name\":\"Gear\",\"org\":100,\"costcenter\":200,\"material\":300,\"producttype\":\"C\"}]",
                "app sca",
                "list sca_equivalent",
                "op new",
                "set costaccount 10",
                "op save",
                "addrow entryentity",
                "setrow entryentity 0 costcenter 200",
                "setrow entryentity 0 costobject 410",
                "setrow entryentity 0 totalvalen 0.5",
                "op save",
                "print");
        // The printed bill carries the current period that was set on it.
        assertTrue(out.contains("period = 202401 2024-01 {id=202401}"), out);
        // The tip says neither the overall nor the detail coefficient has been filled in.
        assertTrue(out.contains("[tip] 未填写综合约当系数和明细约当系数,请填写完整。"), out);
        assertTrue(out.contains("[operation] save succeeded"), out);
        // Material 300 is taken from cost object 410, and the difference coefficient copies the
        // 0.5 coefficient.
        assertTrue(out.contains("material=M1 Bolt {id=300} diffcalctotalvalen=0.5 totalvalen=0.5"), out);
    }

    @Test
    void batchFillCopiesTheFocusedCoefficientDownAndRefusesOtherColumns() {
        // The first batch fill follows row 0's coefficient entry. The second follows a cost center
        // entry, so it targets the cost center column.
        String out = MaintenanceData.run(RunnerScripts.join(NEW_BILL_WITH_TWO_ROWS,
                "setrow entryentity 0 costcenter 200",
                "setrow entryentity 0 totalvalen 0.5",
                "item batchfillentry",
                "setrow entryentity 1 costcenter 200",
                "item batchfillentry"));
        // Row 1 receives 0.5 in both coefficient columns.
        assertTrue(out.contains("> item batchfillentry\n  entryentity[1].totalvalen = 0.5\n  entryentity[1].diffcalctotalvalen = 0.5"), out);
        // The cost center column cannot be batch filled.
        assertTrue(out.contains("[tip] 该列不支持批量填充。"), out);
    }

    @Test
    void aClearedCostAccountComesBackWhenTheSwitchIsDeclined() {
        String out = MaintenanceData.run(
                "app sca",
                "list sca_equivalent",
                "op new",
                "set costaccount 10",
                "set costaccount null",
                "answer no",
                "print");
        // Clearing the cost account asks whether to switch and clear the bill's data.
        assertTrue(out.contains("切换生产组织\\成本账簿，将清除单据信息，是否确认切换？"), out);
        // Only the text after the final print is searched, so account 10 must be back after the
        // user answers no.
        assertTrue(out.substring(out.indexOf("> print")).contains("costaccount = CA1 Book1 {id=10}"), out);
    }

    @Test
    void aDifferenceCoefficientTypedByTheUserStaysWhenTheCoefficientChanges() {
        String out = MaintenanceData.run(RunnerScripts.join(NEW_BILL_WITH_TWO_ROWS,
                "setrow entryentity 1 diffcalctotalvalen 0.3",
                "setrow entryentity 1 totalvalen 0.5",
                "print"));
        // Row 1's typed 0.3 is kept when its coefficient later becomes 0.5.
        assertTrue(out.contains("diffcalctotalvalen=0.3 totalvalen=0.5"), out);
    }
}
