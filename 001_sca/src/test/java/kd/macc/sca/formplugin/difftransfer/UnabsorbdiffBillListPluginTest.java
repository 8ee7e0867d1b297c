/*
 * Checks tracking down from the unabsorbed difference list to the cost adjustments whose source
 * number is the picked bill.
 */
package kd.macc.sca.formplugin.difftransfer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.RunnerScripts;

class UnabsorbdiffBillListPluginTest {
    private static String run(String... more) {
        // Only UD-1 has an adjustment (CA-1), so UD-2 is the bill with nothing to track down.
        String[] data = {
                "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org 1\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
                "load cal_bd_costaccount [{\"id\":20,\"number\":\"CA1\",\"name\":\"Book\",\"calorg\":100}]",
                "load sca_startstdcost [{\"id\":31,\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":20,\"isenabled\":true}]}]",
                "load sca_unabsorbdiff [{\"id\":80,\"billno\":\"UD-1\",\"org\":100,\"costaccount\":20},{\"id\":82,\"billno\":\"UD-2\",\"org\":100,\"costaccount\":20}]",
                "load cal_costadjust_subentity [{\"id\":90,\"billno\":\"CA-1\",\"calorg\":100,\"costaccount\":20,\"entryentity\":[{\"srcbillnum\":\"UD-1\",\"adjustamt\":250}]}]",
                "org 100",
                "app sca",
                "list sca_unabsorbdiff" };
        return RunnerScripts.runFresh(data, more);
    }

    @Test
    void trackingDownOpensTheCostAdjustmentsOfThePickedBill() {
        // rows are listed by bill number descending: UD-2, UD-1
        String out = run("pick 1", "op rd_trackdown");
        assertTrue(out.contains("[opened] bos_list of cal_costadjust_subentity"), out);
        // UD-1 at index 1 leads only to CA-1, the one adjustment that names it.
        assertTrue(out.contains("[list] cal_costadjust_subentity: 1 row(s)") && out.contains("srcbillnum=UD-1"), out);
    }

    @Test
    void trackingDownNeedsAPickedBillWithAdjustments() {
        // The first track-down has no row picked. The second picks UD-2, which no adjustment
        // names.
        String out = run("op rd_trackdown", "pick 0", "op rd_trackdown");
        assertTrue(out.contains("[tip] 请选择需要下查的数据。"), out);
        // Picking a bill without adjustments gives a different tip than picking nothing.
        assertTrue(out.contains("[tip] 没有下查的单据。"), out);
    }
}
