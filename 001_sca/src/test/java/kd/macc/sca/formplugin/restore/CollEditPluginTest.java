/*
 * Tests the manual price-difference adjustment form sca_colldiffadjust, and its run and params
 * helpers also serve ForwardEditPluginTest. DATA sets up org 100, inventory org 200, a main cost
 * account whose policy carries currency 1, bill type 900 and a material with base unit 7. params
 * adds org 100's two cost-adjustment parameters. run puts DATA ahead of a test's own load lines
 * and runs its steps on a fresh database, so every test starts from the same rows.
 */
package kd.macc.sca.formplugin.restore;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.RunnerScripts;

class CollEditPluginTest {
    /**
     * Org 100 has duty 10 and org 200 has duty 05. The inventory info ties material 300 to
     * creating org 200, which the rows use as their storage org.
     */
    static final String[] DATA = {
            "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org 1\",\"dutyentry\":[{\"duty\":\"10\"}]},"
                    + "{\"id\":200,\"number\":\"INV1\",\"name\":\"Store 1\",\"dutyentry\":[{\"duty\":\"05\"}]}]",
            "load bd_currency [{\"id\":1,\"number\":\"CNY\",\"name\":\"Yuan\"}]",
            "load cal_bd_calpolicy [{\"id\":10,\"number\":\"P1\",\"name\":\"Policy\",\"currency\":1}]",
            "load cal_bd_costaccount [{\"id\":20,\"number\":\"CA1\",\"name\":\"Book\",\"calorg\":100,\"calpolicy\":10,\"ismainaccount\":true}]",
            "load bos_billtype [{\"id\":900,\"number\":\"im_MaterialReqOutBill_STD_BT_S\",\"name\":\"Material issue\"}]",
            "load bd_measureunits [{\"id\":7,\"number\":\"pcs\",\"name\":\"Piece\"}]",
            "load bd_material [{\"id\":300,\"number\":\"M1\",\"name\":\"Steel\",\"masterid\":300,\"baseunit\":7}]",
            "load bd_materialinventoryinfo [{\"id\":301,\"masterid\":300,\"createorg\":200,\"enablelot\":true}]",
            "org 100",
            "app sca" };

    /**
     * Builds one load line for org 100's two bos_appparameter rows: the business type given as the
     * argument, and bill type 900 as a bos_billtype reference. The tests pass A or B.
     */
    static String[] params(String biztype) {
        return new String[] { "load bos_appparameter [{\"id\":1,\"appid\":\"/KIUHEXROK3D\",\"org\":100,\"paramkey\":\"handcostadjustbiztype\",\"paramvalue\":\""
                + biztype + "\"},{\"id\":2,\"appid\":\"/KIUHEXROK3D\",\"org\":100,\"paramkey\":\"handcostadjustbilltype\",\"paramvalue\":\"900\",\"refentity\":\"bos_billtype\"}]" };
    }

    /**
     * DATA comes first, so the lines in first and the steps in more both run against its rows.
     */
    static String run(String[] first, String... more) {
        return RunnerScripts.runFresh(RunnerScripts.join(DATA, first), more);
    }

    @Test
    void newBillTakesTheOrgParametersAndTheMaterialUnitAndIsStoredAsACostAdjustment() {
        // Cost center 60 is sourced from storage org 200, and cost account 20 is enabled in an sca
        // start bill.
        String out = run(RunnerScripts.join(params("B"), "load sca_startstdcost [{\"id\":31,\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":20,\"isenabled\":true}]}]",
                        "load bos_costcenter [{\"id\":60,\"number\":\"CC1\",\"name\":\"Line 1\",\"accountorg\":100}]",
                        "load bos_costcentersource [{\"id\":61,\"costcenter\":60,\"data\":200}]"),
                "open sca_colldiffadjust", "set createtype H", "setrow entryentity 0 storageorgunit 200",
                "setrow entryentity 0 material 300", "setrow entryentity 0 adjustamt 50", "op save", "op submit", "op audit",
                "list sca_purchpricediff", "item importcostadj");
        assertTrue(out.contains("entryentity[0].owner = ORG1 Org 1 {id=100}"), out);
        // Business type B gives a customer counterparty.
        assertTrue(out.contains("cstype = bd_customer"), out);
        assertTrue(out.contains("billtype = im_MaterialReqOutBill_STD_BT_S Material issue {id=900}"), out);
        // The cost account is org 100's main account, and the currency comes from that account's
        // policy.
        assertTrue(out.contains("costaccount = CA1 Book {id=20}") && out.contains("currency = CNY Yuan {id=1}"), out);
        // The row's base unit is unit 7 of material 300.
        assertTrue(out.contains("entryentity[0].baseunit = pcs Piece {id=7}"), out);
        assertTrue(out.contains("[operation] save succeeded") && out.contains("[operation] audit succeeded"), out);
        // the audited manual price difference (createtype H, difftype A, biztype B) is read by the purchase price difference import
        assertTrue(out.contains("[success] 成功引入1条数据。") && out.contains("costadjustnum=COLLDIFFADJUST000001 createtype=H"), out);
    }

    @Test
    void anOrgWithoutCostAdjustmentParametersIsTold() {
        String out = run(new String[0], "open sca_colldiffadjust");
        // Without params, the form reports that the user's org has maintained no cost-adjustment
        // parameters.
        assertTrue(out.contains("当前用户所属组织未维护成本调整单参数"), out);
        // It also fills no cost account.
        assertFalse(out.contains("costaccount = CA1"), out);
    }

    @Test
    void aNewRowTakesTheStorageOrgOfTheRowTheUserWasOn() {
        // The added row copies storage org 200 from row 0, the row that was current when it was
        // added.
        String out = run(params("B"), "open sca_colldiffadjust", "setrow entryentity 0 storageorgunit 200", "addrow entryentity",
                "setrow entryentity 1 material 300");
        // so the new row's material is accepted
        assertTrue(out.contains("entryentity[1].storageorgunit = INV1 Store 1 {id=200}\n> setrow entryentity 1 material 300\n"
                + "  entryentity[1].material = M1 Steel {id=300}"), out);
    }

    @Test
    void switchingFromTheInboundTypeClearsTheSupplier() {
        // Business type A starts the bill with a supplier counterparty. Setting B then switches
        // cstype to bd_customer and clears supplier 70.
        String out = run(RunnerScripts.join(params("A"), "load bd_supplier [{\"id\":70,\"number\":\"SUP1\",\"name\":\"Supplier 1\"}]"),
                "open sca_colldiffadjust", "set custsupplier 70", "set biztype B", "print");
        assertTrue(out.contains("cstype = bd_customer\ncurrency = CNY Yuan {id=1}\ncustsupplier = null\n"), out);
    }
}
