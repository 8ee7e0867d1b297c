/*
 * Imports sca_absorbadjust rows through OpTestData and checks the records or refusal lines the
 * runner prints. A row that passes is stored already audited. A row whose cost object's production
 * org and cost center differ from those the row names is refused, and the refusal reports the
 * row's zero-based index.
 */
package kd.macc.sca.opplugin.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.opplugin.OpTestData;

class AbsorbCostImportOpTest {
    @Test
    void importedBillIsAuditedAndARowOfAnotherCostCenterIsRefused() {
        // AB9 and AB10 differ only in the cost center they name, CC2 against CC1, and only AB10 is
        // refused, so the cost center of CO2 alone decides between them.
        String out = OpTestData.run(
                "load cad_costobject [{\"id\":501,\"billno\":\"CO2\",\"name\":\"Obj two\",\"org\":100,\"manuorg\":100,\"costcenter\":201,\"material\":400}]",
                "import sca_absorbadjust [{\"billno\":\"AB9\",\"org\":{\"number\":\"ORG1\"},\"manuorg\":{\"number\":\"ORG1\"},\"costcenter\":{\"number\":\"CC2\"},"
                        + "\"costaccount\":{\"number\":\"CA1\"},\"period\":{\"number\":\"2024-02\"},\"costobject\":{\"billno\":\"CO2\",\"name\":\"Obj two\"},"
                        + "\"entryentity\":[{\"amount\":10}]},"
                        + "{\"billno\":\"AB10\",\"org\":{\"number\":\"ORG1\"},\"manuorg\":{\"number\":\"ORG1\"},\"costcenter\":{\"number\":\"CC1\"},"
                        + "\"costaccount\":{\"number\":\"CA1\"},\"period\":{\"number\":\"2024-02\"},\"costobject\":{\"billno\":\"CO2\",\"name\":\"Obj two\"},"
                        + "\"entryentity\":[{\"amount\":10}]}]",
                "records sca_absorbadjust billno,billstatus,costobject.billno");
        // billstatus=C shows that the accepted row is saved and audited in the same import.
        assertTrue(out.contains("billno=AB9, billstatus=C, costobject.billno=CO2"), out);
        // Row indexes start at zero, so row 1 is AB10.
        assertTrue(out.contains("[import] row 1 refused: [模板中成本核算对象(Obj two)的生产组织与成本中心与模板维护的生产组织与成本中心不一致]"), out);
    }

    @Test
    void aRowWithACostObjectButNoProductionOrgIsRefused() {
        // This row names a cost object but no manuorg, so no production org is available for the
        // comparison and the row is refused with the same message.
        String out = OpTestData.run(
                "import sca_absorbadjust [{\"billno\":\"AB11\",\"org\":{\"number\":\"ORG1\"},\"costcenter\":{\"number\":\"CC1\"},"
                        + "\"costaccount\":{\"number\":\"CA1\"},\"period\":{\"number\":\"2024-02\"},\"costobject\":{\"billno\":\"CO1\",\"name\":\"Obj one\"},"
                        + "\"entryentity\":[{\"amount\":10}]}]");
        assertTrue(out.contains("[import] row 0 refused: [模板中成本核算对象(Obj one)的生产组织与成本中心与模板维护的生产组织与成本中心不一致]"), out);
    }
}
