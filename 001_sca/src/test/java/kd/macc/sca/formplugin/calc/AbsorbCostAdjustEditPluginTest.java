/*
 * Exercises the absorbed-cost adjustment form against one accounting org whose book is enabled for
 * the sca app with a current period. The tests check three things. A new bill takes its book, the
 * book policy's currency and the current period from the signed-in org. Saving needs a nonzero
 * line amount. The cost-center and period pickers stay closed until an org is set.
 */
package kd.macc.sca.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.RunnerScripts;

class AbsorbCostAdjustEditPluginTest {
    /**
     * Org 100 has only book CA1 (id 20). Its policy 10 carries currency 1, and the control entry
     * makes 202401 the current period. The header defaults are checked against these values.
     */
    private static final String[] DATA = {
            "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org 1\",\"masterid\":100,\"dutyentry\":[{\"duty\":\"10\"}]}]",
            "load bd_currency [{\"id\":1,\"number\":\"CNY\",\"name\":\"Yuan\"}]",
            "load cal_bd_calpolicy [{\"id\":10,\"number\":\"P1\",\"name\":\"Policy\",\"currency\":1}]",
            "load cal_bd_costaccount [{\"id\":20,\"number\":\"CA1\",\"name\":\"Book\",\"calorg\":100,\"calpolicy\":10}]",
            "load bd_period [{\"id\":202401,\"number\":\"2024-01\",\"name\":\"2024-01\"}]",
            "load cal_sysctrlentity [{\"id\":30,\"org\":100,\"entry\":[{\"costaccount\":20,\"currentperiod\":202401,\"isenabled\":true}]}]",
            "load sca_startstdcost [{\"id\":31,\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":20,\"isenabled\":true,\"isinit\":true}]}]",
            "load bos_costcenter [{\"id\":60,\"number\":\"CC1\",\"name\":\"Line 1\",\"accountorg\":100,\"orgduty\":4}]",
            "load cad_costobject [{\"id\":70,\"number\":\"CO1\",\"name\":\"Order 1\",\"org\":100,\"costcenter\":60,\"producttype\":\"C\"}]",
            "load cad_subelement [{\"id\":41,\"number\":\"SE1\",\"name\":\"Labour\"}]",
            "load cad_elementdetail [{\"id\":51,\"element\":2,\"subelement\":41}]",
            "app sca" };

    private static String run(String... more) {
        return RunnerScripts.runFresh(DATA, more);
    }

    @Test
    void adjustmentOfTheSignedInOrgIsSavedWithItsBookCurrencyAndPeriod() {
        // The row's element is never set. The assertion expects RESOURCE (id 2), which is the
        // element that detail 51 pairs with subelement 41.
        String out = run("org 100", "open sca_absorbadjust", "set costcenter 60", "set costobject 70", "addrow entryentity",
                "setrow entryentity 0 subelement 41", "setrow entryentity 0 amount 12.5", "op save", "print");
        assertTrue(out.contains("org = ORG1 Org 1 {id=100}") && out.contains("costaccount = CA1 Book {id=20}"), out);
        assertTrue(out.contains("currency = CNY Yuan {id=1}") && out.contains("period = 2024-01 2024-01 {id=202401}"), out);
        assertTrue(out.contains("entryentity[0].element = RESOURCE Resource {id=2}"), out);
        assertTrue(out.contains("[operation] save succeeded"), out);
        assertTrue(out.contains("billno = ABSORBADJUST000001"), out);
    }

    @Test
    void aZeroSingleRowAndAPickerWithoutOrgAreRefused() {
        // No org is signed in, so the form opens without one and the cost-center lookup is
        // cancelled with a tip. After the org is set, a single blank row still blocks the save.
        String out = run("open sca_absorbadjust", "f7 costcenter", "set org 100", "addrow entryentity", "op save");
        assertTrue(out.contains("[tip] 请先选择核算组织。") && out.contains("[lookup cancelled] costcenter"), out);
        assertTrue(out.contains("[tip] 请填写分录金额。") && out.contains("[operation cancelled] save"), out);
    }

    @Test
    void aNewBillKeepsItsDefaultBookTakesZeroAsNoProductionOrgAndAsksForTheOrgBeforePeriods() {
        // manuorg "0" is passed as an open parameter. The cost-object lookup filter then holds
        // only org and product type, so zero adds no production-org condition. Clearing the org
        // afterwards cancels the period lookup.
        String out = run("org 100", "open sca_absorbadjust {\"manuorg\":\"0\"}", "print", "f7 costobject", "set org null", "f7 period");
        assertTrue(out.contains("\ncostaccount = CA1 Book {id=20}") && out.contains("\ncurrency = CNY Yuan {id=1}"), out);
        assertTrue(out.contains("[lookup] cad_costobject for costobject filters [(org = 100 AND producttype = 'C')]"), out);
        assertTrue(out.contains("[tip] 请先选择核算组织。\n[lookup cancelled] period"), out);
    }
}
