/*
 * Runs the save, effect and delete operations of the self-defined cost driver bill on OpTestData's
 * rows: org 100, centers 200 and 201, driver 300 with unit H, and account 600 starting in 2024-01.
 * Each operation takes several bill ids at once. The tests check that a refused bill gets its own
 * message while the other bills are still processed. FACTORY adds a factory-divided account so
 * that the mapping from cost center to production org can be checked.
 */
package kd.macc.sca.opplugin.allocstd;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.RunnerScripts;
import kd.macc.sca.opplugin.OpTestData;

class DiyCostDriverOpPluginsTest {
    /**
     * Bill 700 has two benefiting rows, 2 and 3.5, and bill 701 has no rows at all.
     */
    private static final String BILL = "load sca_diycostdriver [{\"id\":700,\"billno\":\"D1\",\"org\":100,\"costaccount\":600,\"costdriver\":300,"
            + "\"appnum\":\"sca\",\"costcenter\":200,\"effectstatus\":\"A\",\"entryentity\":[{\"benefcostcenter\":200,\"entryqty\":2},{\"benefcostcenter\":201,\"entryqty\":3.5}]},"
            + "{\"id\":701,\"billno\":\"D2\",\"org\":100,\"costaccount\":600,\"costdriver\":300,\"appnum\":\"sca\"}]";
    /**
     * Bill 707 has a row but no cost driver.
     */
    private static final String NO_DRIVER = "load sca_diycostdriver [{\"id\":707,\"billno\":\"D8\",\"org\":100,\"costaccount\":600,\"appnum\":\"sca\","
            + "\"costcenter\":200,\"effectstatus\":\"A\",\"entryentity\":[{\"benefcostcenter\":200,\"entryqty\":1}]}]";

    @Test
    void saveSumsTheEntryQuantitiesAndTakesTheDriverUnit() {
        String out = OpTestData.run(BILL, "operate sca_diycostdriver save 700,701", "records sca_diycostdriver qty,costbaseunit.number");
        // Save sums 2 + 3.5 = 5.5 into qty and takes unit H from driver 300's unit 50.
        assertTrue(out.contains("id=700, qty=5.5, costbaseunit.number=H"), out);
        // Record 701 fails because it has no detail rows.
        assertTrue(out.contains("保存失败，请至少维护一条明细信息。 (record 701)"), out);
    }

    @Test
    void aBillWithoutADriverIsRefusedAndTheNextBillIsStillChecked() {
        String out = OpTestData.run(BILL, NO_DRIVER, "operate sca_diycostdriver save 707,701");
        // The missing driver stops 707 without an exception, and 701 still gets its own detail
        // message.
        assertTrue(out.contains("保存失败。请填写“成本动因” (record 707)"), out);
        assertTrue(out.contains("保存失败，请至少维护一条明细信息。 (record 701)"), out);
        assertFalse(out.contains("[exception]"), out);
    }

    @Test
    void costObjectRowTakesItsCostObjectsMaterialAndAuxProperty() {
        // Driver 301 allocates to cost objects, and cost object 501 carries material 400 and aux
        // property 70.
        String out = OpTestData.run("load bd_flexauxprop [{\"id\":70,\"number\":\"RED\"}]",
                "load cad_costobject [{\"id\":501,\"billno\":\"CO2\",\"org\":100,\"costcenter\":200,\"material\":400,\"auxpty\":70}]",
                "load cad_costdriver [{\"id\":301,\"number\":\"CD2\",\"allocclass\":\"COSTOBJECT\",\"appnum\":\"sca\",\"unit\":50}]",
                "load sca_diycostdriver [{\"id\":704,\"billno\":\"D5\",\"org\":100,\"costaccount\":600,\"costdriver\":301,\"costcenter\":200,"
                        + "\"appnum\":\"sca\",\"entryentity\":[{\"benefcostcenter\":200,\"costobject\":501,\"entryqty\":4}]}]",
                "operate sca_diycostdriver save 704", "records sca_diycostdriver qty,entryentity.material.number,entryentity.auxpty.number");
        assertTrue(out.contains("id=704, qty=4, entryentity.material.number=M1, entryentity.auxpty.number=RED"), out);
    }

    @Test
    void effectSetsTheStartPeriodAndRefusesAnEffectiveBill() {
        String out = OpTestData.run(BILL, "operate sca_diycostdriver effect 700", "records sca_diycostdriver effectstatus,effectperiod.number",
                "operate sca_diycostdriver effect 700");
        // Effect sets status E and takes period 2024-01, which is the account's start period 901
        // rather than its current period 902.
        assertTrue(out.contains("id=700, effectstatus=E, effectperiod.number=2024-01"), out);
        // A second effect on 700 is refused because its status is no longer "not yet effective".
        assertTrue(out.contains("生效失败，单据状态不为未生效 (record 700)"), out);
    }

    @Test
    void aBillWithoutADriverDoesNotKeepTheNextBillFromTakingEffect() {
        // 707 is listed first, yet 700 still becomes effective.
        String out = OpTestData.run(BILL, NO_DRIVER, "operate sca_diycostdriver effect 707,700", "records sca_diycostdriver effectstatus");
        assertTrue(out.contains("id=700, effectstatus=E"), out);
    }

    @Test
    void deleteRefusesEffectiveBillsUnderEffectByOrg() {
        // The sysparam row turns effect on for org 100 in sca. Bill 702 is effective and 703 is
        // not.
        String out = OpTestData.run("load cad_sysparam [{\"accountorg\":100,\"appnum\":\"sca\",\"enableeffect\":true}]",
                "load sca_diycostdriver [{\"id\":702,\"billno\":\"D3\",\"org\":100,\"appnum\":\"sca\",\"effectstatus\":\"E\"},"
                        + "{\"id\":703,\"billno\":\"D4\",\"org\":100,\"appnum\":\"sca\",\"effectstatus\":\"A\"}]",
                "operate sca_diycostdriver delete 702,703", "records sca_diycostdriver billno");
        assertTrue(out.contains("单据状态为已生效，不允许删除单据。 (record 702)"), out);
        // Only D3 remains: 702 was refused and 703 was deleted.
        assertTrue(out.contains("[records] sca_diycostdriver: 1\n  id=702, billno=D3"), out);
    }

    @Test
    void aFactoryOrgRefusesOnlyTheBenefitingCentersNotMappedToAFactory() {
        // Account 601 is divided by manufacturing org, and only center 201 is tied to factory 110,
        // through cost object 501.
        String out = OpTestData.run(RunnerScripts.join(OpTestData.FACTORY,
                "load sca_diycostdriver [{\"id\":705,\"billno\":\"D6\",\"org\":100,\"manuorg\":110,\"costaccount\":601,\"costdriver\":300,"
                        + "\"appnum\":\"sca\",\"costcenter\":200,\"entryentity\":[{\"benefcostcenter\":200,\"entryqty\":2},{\"benefcostcenter\":201,\"entryqty\":3.5}]},"
                        + "{\"id\":706,\"billno\":\"D7\",\"org\":100,\"manuorg\":110,\"costaccount\":601,\"costdriver\":300,\"appnum\":\"sca\","
                        + "\"costcenter\":201,\"entryentity\":[{\"benefcostcenter\":201,\"entryqty\":3.5}]}]",
                "operate sca_diycostdriver save 705,706", "records sca_diycostdriver qty"));
        // Bill 705 has a row for center 200 (CC1), which has no factory mapping, so it is refused.
        assertTrue(out.contains("保存失败。成本中心【CC1/Center one】未维护成本中心与生产组织对应表，请先维护对应表。 (record 705)"), out);
        // Bill 706 benefits only center 201 and saves with qty 3.5.
        assertTrue(out.contains("id=706, qty=3.5"), out);
    }
}
