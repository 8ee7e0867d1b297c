/*
 * Checks importing audited cost adjustments into the purchase price difference list. This includes
 * finding the cost center through the storage org and carrying a price-affecting auxiliary
 * property with the row. It also checks that searching up needs a picked bill.
 */
package kd.macc.sca.formplugin.difftransfer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class PurchPriceDiffListPluginTest {
    @Test
    void auditedPriceDifferenceAdjustmentsAreImportedOnce() {
        String out = Runner.runFresh(
                "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org 1\",\"dutyentry\":[{\"duty\":\"10\"}]},{\"id\":200,\"number\":\"INV1\",\"name\":\"Store 1\"}]",
                "load cal_bd_costaccount [{\"id\":20,\"number\":\"CA1\",\"name\":\"Book\",\"calorg\":100}]",
                "load sca_startstdcost [{\"id\":31,\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":20,\"isenabled\":true}]}]",
                "load bos_costcenter [{\"id\":60,\"number\":\"CC1\",\"name\":\"Line 1\",\"accountorg\":100}]",
                "load bos_costcentersource [{\"id\":61,\"costcenter\":60,\"data\":200}]",
                "load bd_material [{\"id\":300,\"number\":\"M1\",\"name\":\"Steel\"}]",
                "load cal_costadjust_subentity [{\"id\":90,\"billno\":\"CA-1\",\"calorg\":100,\"costaccount\":20,\"billstatus\":\"C\",\"createtype\":\"G\","
                        + "\"difftype\":\"A\",\"biztype\":\"B\",\"entryentity\":[{\"storageorgunit\":200,\"material\":300,"
                        + "\"subentryentity\":[{\"costelement\":2,\"sub_adjustamt\":30}]}]}]",
                "org 100",
                "app sca",
                "list sca_purchpricediff",
                "item importcostadj",
                "item importcostadj");
        // The first import brings in exactly one bill.
        assertTrue(out.contains("[success] 成功引入1条数据。"), out);
        // The imported row keeps CA-1's id 90 as its source bill, along with its adjustment of 30.
        assertTrue(out.contains("billno=CA-1") && out.contains("source=1 sourcebill=90 adjustamt=30"), out);
        assertTrue(out.contains("costcenter.name=Line 1") && out.contains("material.name=Steel storageorgunit.name=Store 1"), out);
        // The second import reports that the list is already up to date, so CA-1 is not brought in
        // twice.
        assertTrue(out.contains("[success] 已经同步到最新了。"), out);
    }

    @Test
    void anAuxiliaryPropertyAffectingPriceIsImportedWithTheRow() {
        // Material 300 marks auxiliary property 700 as affecting price, and CA-1's row carries 700
        // as its assist value.
        String out = Runner.runFresh(
                "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org 1\",\"dutyentry\":[{\"duty\":\"10\"}]},{\"id\":200,\"number\":\"INV1\",\"name\":\"Store 1\"}]",
                "load cal_bd_costaccount [{\"id\":20,\"number\":\"CA1\",\"name\":\"Book\",\"calorg\":100}]",
                "load sca_startstdcost [{\"id\":31,\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":20,\"isenabled\":true}]}]",
                "load bos_costcenter [{\"id\":60,\"number\":\"CC1\",\"name\":\"Line 1\",\"accountorg\":100}]",
                "load bos_costcentersource [{\"id\":61,\"costcenter\":60,\"data\":200}]",
                "load bd_material [{\"id\":300,\"number\":\"M1\",\"name\":\"Steel\",\"status\":\"C\",\"enable\":\"1\","
                        + "\"auxptyentry\":[{\"auxpty\":700,\"isaffectprice\":true}]}]",
                "load cal_costadjust_subentity [{\"id\":90,\"billno\":\"CA-1\",\"calorg\":100,\"costaccount\":20,\"billstatus\":\"C\",\"createtype\":\"G\","
                        + "\"difftype\":\"A\",\"biztype\":\"B\",\"entryentity\":[{\"storageorgunit\":200,\"material\":300,\"assist\":700,"
                        + "\"subentryentity\":[{\"costelement\":2,\"sub_adjustamt\":30}]}]}]",
                "org 100",
                "app sca",
                "list sca_purchpricediff",
                "item importcostadj",
                "records sca_purchpricediff billno,entryentity.auxpty");
        assertTrue(out.contains("[success] 成功引入1条数据。"), out);
        // The assist value 700 arrives on the imported row as auxpty.
        assertTrue(out.contains("billno=CA-1, entryentity.auxpty=700"), out);
    }

    @Test
    void searchingUpNeedsAPickedBill() {
        String out = Runner.runFresh("app sca", "list sca_purchpricediff", "item searchup");
        // With nothing picked, the tip asks for a purchase price difference bill to search up
        // from.
        assertTrue(out.contains("[tip] 请选择需要上查的采购价差归集单据。"), out);
    }
}
