/*
 * Imports sca_equivalent rows through MaintenanceData and checks which period each row gets. A row
 * without a period takes the current period of its cost account and is not flagged as imported. A
 * row naming exactly that period is saved with isimport=true. A row naming any other period is
 * refused, whether or not that period exists.
 */
package kd.macc.sca.opplugin.equivalent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.formplugin.MaintenanceData;

class EquivalentImportOpPluginTest {
    /**
     * Enables and initialises cost account 10 for org 100 in the start-standard-cost setup, which
     * is where the import looks up the current period.
     */
    private static final String STARTED =
            "load sca_startstdcost [{\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":10,\"isenabled\":true,\"isinit\":true}]}]";

    @Test
    void importedRowTakesTheCurrentPeriodOfItsCostAccount() {
        // The first import has no period and gets 2024-01 together with the generated bill number.
        // The second import names org NOPE and is refused, and its refusal line reports it as row
        // 0 of that import.
        String out = MaintenanceData.run(STARTED,
                "import sca_equivalent [{\"org\":{\"number\":\"O1\"},\"costaccount\":{\"number\":\"CA1\"},"
                        + "\"entryentity\":[{\"costcenter\":{\"number\":\"CC1\"},\"costobject\":{\"number\":\"CO1\"},\"totalvalen\":0.5}]}]",
                "import sca_equivalent [{\"org\":{\"number\":\"NOPE\"},\"costaccount\":{\"number\":\"CA1\"}}]",
                "list sca_equivalent");
        assertTrue(out.contains("billno=EQUIVALENT000001 billstatus=A costaccount.name=Book1 isimport=false org.name=Org1 period.name=2024-01"), out);
        assertTrue(out.contains("[import] row 0 refused: [核算组织或者成本账簿不存在或不可用。]"), out);
    }

    @Test
    void rowNamingTheCurrentPeriodIsMarkedImportedAndAnotherPeriodRefused() {
        String out = MaintenanceData.run(STARTED,
                "import sca_equivalent [{\"org\":{\"number\":\"O1\"},\"costaccount\":{\"number\":\"CA1\"},\"period\":{\"number\":\"202402\"}},"
                        + "{\"org\":{\"number\":\"O1\"},\"costaccount\":{\"number\":\"CA1\"},\"period\":{\"number\":\"202401\"}}]",
                "records sca_equivalent period.number,isimport");
        assertTrue(out.contains("[import] row 0 refused: [【Org1】核算组织与【Book1】成本账簿在“启用实际成本核算”中设置的当前期间与填写的期间不一致,请检查。]"), out);
        assertTrue(out.contains("period.number=202401, isimport=true"), out);
    }

    @Test
    void rowNamingAnExistingPeriodOtherThanTheCurrentOneIsRefused() {
        // Loading period 202312 makes the number resolvable, so the refusal comes from the
        // current-period check and not from an unknown period. No record is stored.
        String out = MaintenanceData.run(STARTED,
                "load bd_period [{\"id\":202312,\"number\":\"202312\",\"name\":\"2023-12\",\"periodyear\":2023,\"periodnumber\":12,"
                        + "\"begindate\":\"2023-12-01\",\"enddate\":\"2023-12-31\"}]",
                "import sca_equivalent [{\"org\":{\"number\":\"O1\"},\"costaccount\":{\"number\":\"CA1\"},\"period\":{\"number\":\"202312\"}}]",
                "records sca_equivalent period.number");
        assertTrue(out.contains("[import] row 0 refused: [【Org1】核算组织与【Book1】成本账簿在“启用实际成本核算”中设置的当前期间与填写的期间不一致,请检查。]"), out);
        assertTrue(out.contains("[records] sca_equivalent: 0"), out);
    }
}
