/*
 * Tests the forward difference adjustment form with CollEditPluginTest's data, parameters and run
 * helper, using business type A.
 */
package kd.macc.sca.formplugin.restore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ForwardEditPluginTest {
    @Test
    void newInboundBillTakesTheOrgParametersAndTheMaterialUnit() {
        String out = CollEditPluginTest.run(CollEditPluginTest.params("A"), "open sca_fwddiffadjust",
                "setrow entryentity 0 storageorgunit 200", "setrow entryentity 0 material 300", "setrow entryentity 0 adjustamt 50", "op save",
                "records cal_costadjustbill billno,biztype,cstype,entryentity.material.number,entryentity.adjustamt");
        // Business type A gives a supplier counterparty, where B gave a customer in
        // CollEditPluginTest.
        assertTrue(out.contains("cstype = bd_supplier"), out);
        assertTrue(out.contains("billtype = im_MaterialReqOutBill_STD_BT_S Material issue {id=900}"), out);
        assertTrue(out.contains("costaccount = CA1 Book {id=20}") && out.contains("currency = CNY Yuan {id=1}"), out);
        assertTrue(out.contains("entryentity[0].baseunit = pcs Piece {id=7}"), out);
        // The billtype, cost account, currency and base unit are filled the same way as on the
        // collect form.
        assertTrue(out.contains("[operation] save succeeded"), out);
        // stored where the cost adjustments are read
        assertTrue(out.contains("billno=FWDDIFFADJUST000001, biztype=A, cstype=bd_supplier, entryentity.material.number=M1, entryentity.adjustamt=50"), out);
    }

    @Test
    void aMaterialCannotBeLookedUpBeforeTheStorageOrg() {
        String out = CollEditPluginTest.run(CollEditPluginTest.params("A"), "open sca_fwddiffadjust", "f7 material 0");
        // Asking for a material on row 0 before its storage org is set only shows the prompt to
        // enter the inventory org.
        assertTrue(out.contains("请录入库存组织。"), out);
    }
}
