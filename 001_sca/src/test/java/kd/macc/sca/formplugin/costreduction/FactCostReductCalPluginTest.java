/*
 * Drives the actual-cost reduction form end to end. A run is started and its progress followed to
 * the end page, the item, level and report views are opened, and the rows written to
 * sca_costrecovry are read back. Most tests start from ReductData's base set. Others add
 * production orgs, an aca parameter row, a related account through the purchase-in range, or a
 * task config whose class is missing. Several tests start a second run on the same session to show
 * that a finished, refused or failed run does not block the next one.
 */
package kd.macc.sca.formplugin.costreduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;
import kd.macc.sca.RunnerScripts;
import kd.macc.sca.algox.wip.CalcMutexHelper;

class FactCostReductCalPluginTest {

    /** Org 2 with its Account 2, the main account's related account when purchase-in bills are in the reduction range */
    private static final String[] RELATED_ACCOUNT = {
        "load bos_org [{\"id\":105,\"number\":\"ORG2\",\"name\":\"Org 2\",\"masterid\":105,\"enable\":true,\"status\":\"C\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
        "load cal_bd_costaccount [{\"id\":210,\"number\":\"CA2\",\"name\":\"Account 2\",\"masterid\":210,\"calorg\":105,\"calpolicy\":11,\"enable\":true,\"status\":\"C\"}]",
        "load cad_sysparam [{\"id\":1700,\"org\":100,\"costaccount\":200,\"tab\":\"costaccounttabpage\",\"appnum\":\"sca\",\"restoredimension\":\"A\","
                + "\"restorecalcrange\":\"PURINBILL\",\"restoregetdatarange\":[210]}]"
    };

    @Test
    void reductionBreaksTheSemiFinishedCostIntoItsElements() {
        // The script returns to the end page with page commands between the item view, the level
        // view and the report, because each click opens a new view on top.
        String out = Runner.runFresh(withData("app sca", "open sca_factcostreduction", "item startcalc", "progress 20",
                "click btnreductitem", "query", "page sca_costreductend", "click btnreductlevel", "query",
                "page sca_costreductend", "click btncalcrpt", "hyperlink subparam 0"));
        assertTrue(out.contains("[opened] sca_costredtaskrunning"), out);
        assertTrue(out.contains("[progress] reductprogressbarap 100%"), out);
        assertTrue(out.contains("[opened] sca_costreductend"), out);
        // P1 used 1000 of H1 (600 of R1, 400 of overhead) and 200 of its own overhead
        assertTrue(out.contains("product=P1 Product 1 {id=801}, element=MAT Material {id=901}, subelement=MAT1 Direct material {id=911}, amount=600, ratio=0.5"), out);
        // The overhead amount of 600 is the 400 reached through H1 plus P1's own 200. Material is
        // the other 600 of the 1200 total, so each ratio is 0.5.
        assertTrue(out.contains("product=P1 Product 1 {id=801}, element=FEE Overhead {id=902}, subelement=FEE1 Manufacturing fee {id=912}, amount=600, ratio=0.5"), out);
        // The level-2 row traces the material share back through H1 to the raw material R1.
        assertTrue(out.contains("level=2, element=MAT Material {id=901}, subelement=MAT1 Direct material {id=911}, material=R1 Raw 1 {id=804}, amount=600"), out);
        assertTrue(out.contains("caption 实际成本还原计算报告"), out);
        assertTrue(out.contains("caption 实际成本还原计算合法性检查报告"), out);
    }

    @Test
    void theAccountIsReducedAgainOnceARunHasEnded() {
        // A second start after the first run has ended must not hit the concurrency message and
        // must reach the end page again.
        String out = Runner.runFresh(withData("app sca", "open sca_factcostreduction", "item startcalc", "progress 20",
                "page sca_factcostreduction", "item startcalc", "progress 20"));
        assertTrue(!out.contains("不允许同时进行实际成本还原计算"), out);
        // Counting by split gives occurrences minus nothing only because text follows the last
        // marker. String.split drops trailing empty strings, so a marker at the very end would be
        // undercounted.
        assertEquals(2, out.split("\\[opened\\] sca_costreductend").length - 1, out);
    }

    @Test
    void aRunForOneProductionOrgKeepsTheOthersResults() {
        // Plant 110 is reduced first and plant 120 second on the same session. The records are
        // read after both runs.
        String out = Runner.runFresh(ReductData.withProductionOrgs("app sca", "open sca_factcostreduction", "set prdorg 110",
                "item startcalc", "progress 20", "page sca_factcostreduction", "set prdorg 120", "item startcalc", "progress 20",
                "records sca_costrecovry product,costobject,totalamount"));
        // Object 1003 of product 801 comes from one plant and 1001 from the other. Both surviving
        // shows the second run did not remove the first run's rows.
        assertTrue(out.contains("product=801, costobject=1001, totalamount=1200"), out);
        assertTrue(out.contains("product=803, costobject=1002, totalamount=1000"), out);
        assertTrue(out.contains("product=801, costobject=1003, totalamount=400"), out);
    }

    @Test
    void theResultPageGoesOnWithTheOtherProductionOrg() {
        // the result page takes the dimension of its cascade from the actual-cost (aca) parameters
        String out = Runner.runFresh(ReductData.withProductionOrgs("load cad_sysparam [{\"id\":1701,\"org\":100,\"costaccount\":200,"
                + "\"tab\":\"costaccounttabpage\",\"appnum\":\"aca\",\"restoredimension\":\"B\",\"restorecalcrange\":\"\"}]", "app sca",
                "open sca_factcostreduction", "set prdorg 110", "item startcalc", "progress 20", "progress 20",
                "records sca_costrecovry product,costobject,totalamount"));
        // The parameters appear with escaped quotes because they are printed as a JSON string
        // nested in JSON. The first run asks for plant 110 but carries both plants as
        // calcManuOrgIds.
        assertTrue(out.contains("prdOrg\\\":110,") && out.contains("calcManuOrgIds\\\":[110,120]}"), out);
        // The follow-on run from the result page takes plant 120 alone.
        assertTrue(out.contains("\\\"manuOrgId\\\":120,\\\"calcManuOrgIds\\\":[120]"), out);
        // The result page itself switches its manuorg field to plant 120.
        assertTrue(out.contains("  manuorg = MO2 Plant 2 {id=120}"), out);
        assertTrue(out.contains("product=801, costobject=1001, totalamount=1200"), out);
        assertTrue(out.contains("product=801, costobject=1003, totalamount=400"), out);
    }

    @Test
    void theCheckButtonRunsTheCheckAloneAndOpensItsReport() {
        // The check is started from its own button and confirmed with btnok. No reduction follows
        // it.
        String out = Runner.runFresh(withData("app sca", "open sca_factcostreduction", "item check", "click btnok", "progress 20", "print",
                "records sca_costrecovry product"));
        assertTrue(out.contains("[opened] sca_reductreport (bill, page4"), out);
        assertTrue(out.contains("  caption 实际成本还原计算合法性检查报告"), out);
        // The single check item passes with checkstatus 4 and no errors.
        assertTrue(out.contains("  [0] checkitem=REDUCTCHECK01 本期成本计算结果 {id=1386108939132735490} checkstatus=4 errorcount=0"), out);
        // Running only the check writes no cost-recovery rows.
        assertTrue(out.contains("[records] sca_costrecovry: 0"), out);
    }

    @Test
    void aRelatedAccountWithoutCalculationResultsFailsItsOrgAndStopsTheReduction() {
        // Adds account 210 of org 105 as a related account through the purchase-in range, but
        // loads no calculation result for it.
        String out = Runner.runFresh(withData(RunnerScripts.join(RELATED_ACCOUNT,
                "app sca", "open sca_factcostreduction", "item startcalc", "progress 20", "controls",
                "records sca_reductcheckdetail checkname,entryentity.org,entryentity.costaccount", "records sca_costrecovry product")));
        // Org 100 succeeds and the related org fails, so no product is reduced. The related
        // account id 210 is passed on in the summary.
        assertTrue(out.contains("\\\"sucOrgCnt\\\":1,\\\"failOrgCnt\\\":1,\\\"sucPrdCnt\\\":0,\\\"relaCostAccountIds\\\":[210]"), out);
        assertTrue(out.contains("  relacostaccount = Account 2;"), out);
        assertTrue(out.contains("labcheckfail (Label) {\"text\":\"1\"}"), out);
        // The check detail names org 105 and account 210 as the place where the current-period
        // result is missing.
        assertTrue(out.contains("checkname=本期成本计算结果, entryentity.org=105, entryentity.costaccount=210"), out);
        assertTrue(out.contains("[records] sca_costrecovry: 0"), out);
    }

    @Test
    void aRelatedAccountBreaksDownTheBoughtInMaterialItMakes() {
        // Account 210 now has a result in which its cost object makes R1 from 30 of steel and 10
        // of overhead.
        String out = Runner.runFresh(withData(RunnerScripts.join(RELATED_ACCOUNT,
                "load bd_material [{\"id\":805,\"number\":\"S1\",\"name\":\"Steel\",\"masterid\":805,\"baseunit\":700,\"enable\":true,\"status\":\"C\"}]",
                "load cad_costobject [{\"id\":1009,\"number\":\"CO-9\",\"billno\":\"CO-9\",\"name\":\"Order 9\",\"org\":105,\"costcenter\":600,\"material\":804,"
                        + "\"producttype\":\"C\",\"billstatus\":\"C\",\"bizstatus\":\"A\",\"enable\":true,\"status\":\"C\"}]",
                // in Account 2, R1 is made from 30 of steel and 10 of overhead
                "load sca_calcresult [{\"id\":2009,\"billno\":\"CR-9\",\"billstatus\":\"C\",\"org\":105,\"costaccount\":210,\"period\":102,\"currency\":7,"
                        + "\"costcenter\":600,\"costobject\":1009,\"entryentity\":[{\"caltype\":\"1\",\"datatype\":\"2\",\"element\":901,\"subelement\":911,"
                        + "\"material\":805,\"pdcompanount\":30},{\"caltype\":\"2\",\"datatype\":\"2\",\"element\":902,\"subelement\":912,\"pdcompanount\":10}]}]",
                "app sca", "open sca_factcostreduction", "item startcalc", "progress 20",
                "records sca_costrecovry costaccount,product,entryentity.level,entryentity.material,entryentity.element,entryentity.reductamt")));
        // P1's 600 of R1 (through H1) is broken down 3:1, and R1 itself gets no result of Account 2
        assertTrue(out.contains("costaccount=200, product=801, entryentity.level=3, entryentity.material=805, entryentity.element=901, entryentity.reductamt=450"), out);
        // The split of 600 is 600 × 30/40 = 450 to steel and 600 × 10/40 = 150 to overhead. The
        // overhead row carries material 0 because it has no material.
        assertTrue(out.contains("costaccount=200, product=801, entryentity.level=3, entryentity.material=0, entryentity.element=902, entryentity.reductamt=150"), out);
        // Ten recovery rows in total are written for this data set.
        assertTrue(out.contains("[records] sca_costrecovry: 10"), out);
    }

    @Test
    void startWithoutCostAccountIsRefused() {
        // Clearing the cost account stops the start before the running page opens.
        String out = Runner.runFresh(withData("app sca", "open sca_factcostreduction", "set costaccount null", "item startcalc"));
        assertTrue(out.contains("请选择成本账簿。"), out);
        assertTrue(!out.contains("[opened] sca_costredtaskrunning"), out);
    }

    @Test
    void thePeriodListAsksForTheOrgWhileNoneIsChosen() {
        // The period lookup is cancelled with a tip while the org is empty.
        String out = Runner.runFresh(withData("app sca", "open sca_factcostreduction", "set org null", "f7 period"));
        assertTrue(out.contains("[tip] 请先选择核算组织"), out);
    }

    @Test
    void aRunRefusedForTheBusyAccountLeavesItsPeriodFreeForTheNextRun() {
        // The test takes the reduction lock for account 200 under the hash of its id string, and
        // expects the acquire call to return null.
        int key = "200".hashCode();
        // another run holds the account's reduction lock
        assertNull(CalcMutexHelper.checkAndRequireXMutex("reductcalc", key, false));
        String out;
        // The lock is released in finally so an exception in the run cannot leave it held for the
        // next step or test.
        try {
            out = Runner.runFresh(withData("app sca", "open sca_factcostreduction", "item startcalc"));
        } finally {
            CalcMutexHelper.releaseXMutex("reductcalc", key);
        }
        assertTrue(!out.contains("[opened] sca_costredtaskrunning"), out);
        // The next run continues on the same session. It must now start and finish, showing the
        // refused attempt left nothing behind that blocks account 200.
        out = RunnerScripts.runOnCurrent("item startcalc", "progress 20");
        assertTrue(!out.contains("不允许同时进行实际成本还原计算"), out);
        assertTrue(out.contains("[opened] sca_costreductend"), out);
    }

    @Test
    void anEarlierPeriodAfterTheCurrentOneIsNotSentAsCurrent() {
        // The first run uses the default period 102, then the period is switched to 101 for a
        // second run.
        String out = Runner.runFresh(withData("app sca", "open sca_factcostreduction", "item startcalc", "progress 20",
                "page sca_factcostreduction", "set period 101", "item startcalc", "progress 20"));
        // Period 102 is sent with periodIsCurrent Y. Period 101 is sent without that flag, as the
        // next assertion requires.
        assertTrue(out.contains("\\\"periodId\\\":102,\\\"periodIsCurrent\\\":\\\"Y\\\""), out);
        assertTrue(out.contains("\\\"periodId\\\":101,") && !out.contains("\\\"periodId\\\":101,\\\"periodIsCurrent"), out);
    }

    @Test
    void aTaskThatCannotStartIsReportedAndLaterReductionsStillRun() {
        // Task config 9002 names a class that cannot be loaded. Embedding the running page with it
        // must report a start failure, and the following normal start must still reach the end
        // page.
        String out = Runner.runFresh(withData("app sca",
                "load sca_taskconfig [{\"id\":9002,\"number\":\"BAD\",\"name\":\"Bad\",\"class\":\"kd.macc.sca.NoSuchTask\",\"nextentity\":\"sca_costreductend\"}]",
                "load sca_taskrecord [{\"id\":9102,\"taskname\":\"Bad\",\"status\":\"2\",\"progress\":0}]",
                "open sca_factcostreduction", "embed sca_costredtaskrunning {\"calcParam\":\"{}\",\"taskConfigId\":9002,\"taskRecordId\":9102}",
                "page sca_factcostreduction", "item startcalc", "progress 20"));
        assertTrue(out.contains("[error] 计算任务启动失败，请联系管理员。"), out);
        // the shared pool still takes the next reduction
        assertTrue(out.contains("[opened] sca_costreductend"), out);
    }

    /**
     * A short alias for ReductData.with, so the test scripts read shorter.
     */
    private static String[] withData(String... more) {
        return ReductData.with(more);
    }
}
