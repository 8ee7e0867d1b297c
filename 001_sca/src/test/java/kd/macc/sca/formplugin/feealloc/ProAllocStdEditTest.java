/*
 * Tests the production allocation standard bill (sca_proallocstd) on MaintenanceData's setup. Cost
 * accounts 10 and 11 are both enabled and initialized for org 100. PA-OLD, on account 11, is
 * audited before the list opens.
 */
package kd.macc.sca.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.formplugin.MaintenanceData;

class ProAllocStdEditTest {
    @Test
    void oneEffectiveStandardPerCostAccount() {
        // The first new bill uses account 10 with one row and saves. The second picks account 11,
        // which PA-OLD already uses.
        String out = MaintenanceData.run(
                "load cal_bd_costaccount [{\"id\":11,\"number\":\"CA2\",\"name\":\"Book2\",\"calorg\":100,\"calpolicy\":1}]",
                "load sca_startstdcost [{\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":10,\"isenabled\":true,\"isinit\":true},"
                        + "{\"costaccount\":11,\"isenabled\":true,\"isinit\":true}]}]",
                "load sca_proallocstd [{\"id\":1700,\"billno\":\"PA-OLD\",\"org\":100,\"costaccount\":11,\"billstatus\":\"B\",\"appnum\":\"sca\"}]",
                "operate sca_proallocstd audit 1700",
                "app sca",
                "list sca_proallocstd",
                "op new",
                "f7 costaccount",
                "set costaccount 10",
                "addrow allocentry",
                "setrow allocentry 0 costcenter 200",
                "setrow allocentry 0 costdriver 2",
                "op save",
                "op new",
                "set costaccount 11",
                "op save");
        // Although 11 is also enabled and initialized, the lookup offers only 10.
        assertTrue(out.contains("[lookup] cal_bd_costaccount for costaccount filters [id in (10)]"), out);
        // Setting costdriver 2 on the row also fills diffcalccostdriver with 2.
        assertTrue(out.contains("allocentry[0].diffcalccostdriver = 2"), out);
        assertTrue(out.contains("[operation] save succeeded"), out);
        // the audit made PA-OLD the effective standard of its cost account
        assertTrue(out.contains("[tip] 保存失败，该成本账簿已经被单据编号为“PA-OLD”使用，无法新增，请检查"), out);
    }

    @Test
    void clearingTheCostAccountOfAStoredStandardDoesNotFail() {
        // Clearing the cost account of the stored PA-1 must leave the field null without raising
        // an exception.
        String out = MaintenanceData.run(
                "load sca_proallocstd [{\"id\":1700,\"billno\":\"PA-1\",\"org\":100,\"costaccount\":10,\"billstatus\":\"A\",\"appnum\":\"sca\"}]",
                "app sca",
                "edit sca_proallocstd 1700",
                "set costaccount null");
        assertTrue(out.contains("costaccount = null") && !out.contains("[exception]"), out);
    }
}
