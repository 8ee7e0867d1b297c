/*
 * Tests the work-quantity collection list. A new bill is saved under the current org with the
 * driver linked to the picked activity and is listed once per row. New is refused without an
 * accounting org. Deleting a row lowers the total. ACTIVITY and DRIVER are loaded on top of
 * OpTestData's data.
 */
package kd.macc.sca.formplugin.allocstd;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.opplugin.OpTestData;

class WorkQtyCollecListPluginTest {
    private static final String ACTIVITY = "load bd_workactivity [{\"id\":310,\"number\":\"WA1\",\"name\":\"Activity one\",\"unit\":50}]";
    /**
     * Driver CD2 is marked as work-related and names activity 310. Setting workactivity WA1
     * therefore fills costdriver CD2, and the base unit comes from unit 50.
     */
    private static final String DRIVER = "load cad_costdriver [{\"id\":320,\"number\":\"CD2\",\"name\":\"Work driver\",\"status\":\"C\",\"enable\":true,"
            + "\"allocclass\":\"COSTCENTER\",\"appnum\":\"sca\",\"unit\":50,\"isrelatedwork\":true,\"workactivity\":310}]";

    @Test
    void newBillFromTheListTakesTheCurrentOrgIsSavedWithTheActivityDriverAndListedPerRow() {
        String out = OpTestData.run("load bos_org [{\"id\":110,\"number\":\"ORG2\",\"name\":\"Org two\",\"dutyentry\":[{\"duty\":\"10\"}]}]", ACTIVITY, DRIVER,
                "org 110", "list sca_workqtycollec", "item tblnew new", "set costcenter CC1", "set workactivity WA1",
                "addrow entryentity 2", "setrow entryentity 0 benefcostcenter CC1", "setrow entryentity 0 entryqty 4",
                "setrow entryentity 1 benefcostcenter CC2", "setrow entryentity 1 entryqty 6", "op save", "close", "item tblrefresh refresh");
        // the new bill takes the org the user works in, so it is listed under that org
        assertTrue(out.contains("  org = ORG2 Org two {id=110}"), out);
        // The activity pick fills both the driver and the Hour unit in one step.
        assertTrue(out.contains("costdriver = CD2 Work driver {id=320}\n  baseunit = H Hour {id=50}"), out);
        // After save, close and refresh, the bill is listed as 2 rows, one per entry row.
        assertTrue(out.contains("[list] sca_workqtycollec: 2 row(s)"), out);
        // Each listed row repeats the header quantity 4 + 6 = 10.
        assertTrue(out.contains("costdriver.name=Work driver workactivity.name=Activity one baseunit.name=Hour qty=10 benefcostcenter.name=Center two"), out);
    }

    @Test
    void newIsRefusedWithoutAnAccountingOrg() {
        // No org line runs, so the tblnew click is cancelled with a tip.
        String out = OpTestData.run("list sca_workqtycollec", "item tblnew new");
        assertTrue(out.contains("[tip] 不能新增。核算组织为空\n[item click cancelled] tblnew"), out);
    }

    @Test
    void deletingARowOfANewBillTakesItsQuantityOutOfTheTotalSoTheBillSaves() {
        String out = OpTestData.run("load bos_org [{\"id\":110,\"number\":\"ORG2\",\"name\":\"Org two\",\"dutyentry\":[{\"duty\":\"10\"}]}]", ACTIVITY, DRIVER,
                "org 110", "list sca_workqtycollec", "item tblnew new", "set costcenter CC1", "set workactivity WA1",
                "addrow entryentity 2", "setrow entryentity 0 benefcostcenter CC1", "setrow entryentity 0 entryqty 4",
                "setrow entryentity 1 benefcostcenter CC2", "setrow entryentity 1 entryqty 6", "delrow entryentity 1", "op save");
        // Deleting row 1 (qty 6) drops the header qty from 10 to 4, and the save then succeeds.
        assertTrue(out.contains("entryentity: rows [1] deleted\n  qty = 4") && out.contains("[operation] save succeeded"), out);
    }
}
