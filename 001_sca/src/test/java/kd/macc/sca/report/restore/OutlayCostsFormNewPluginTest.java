/*
 * Checks the cost restoration reports on shared restoration data. It covers the comprehensive
 * report opened from the calculation result page, the outlay cost report split over expense items,
 * and the refusal of a comprehensive query with no end period. The split tests add two expense
 * items, a second subelement, a third cost object with a difference calculation result, and fee
 * allocations to cost objects. They then run the outlay cost report for period 102. Each scenario
 * is a list of runner script lines, with data loads placed ahead of the form actions and queries
 * that read them.
 */
package kd.macc.sca.report.restore;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;
import kd.macc.sca.RunnerScripts;
import kd.macc.sca.formplugin.costreduction.ReductData;

class OutlayCostsFormNewPluginTest {

    @Test
    void resultPageOpensTheReportOverTwoPeriods() {
        // The custparam value is JSON inside a JSON string, so its quotes are escaped twice: once
        // for Java and once for the outer object. After opening, the script clicks through to the
        // comprehensive report, queries by period, then queries again summed over the range.
        String out = RunnerScripts.runFresh(ReductData.with(), RunnerScripts.resource("/restore/outlaycosts-data.txt", "app sca",
                "open sca_restorecalcend {\"custparam\":\"{\\\"orgId\\\":100,\\\"costAccountId\\\":200,\\\"periodId\\\":102,\\\"currencyId\\\":7,"
                        + "\\\"costCenterIds\\\":[],\\\"time\\\":3,\\\"checkNoPassCount\\\":0,\\\"checkRemaindCount\\\":0,\\\"successCcCount\\\":1,"
                        + "\\\"failCcCount\\\":0,\\\"successCoCount\\\":1,\\\"checkResultId\\\":0,\\\"calcReportId\\\":0,\\\"isSuccess\\\":true}\"}",
                "click btncalcdetcomprehensive", "set startperiod 101", "set difftypes G", "query", "set issumbyperiod true", "query"));
        assertTrue(out.contains("[opened] sca_outlaycostscompreport"), out);
        // Without summing by period, the range starting at 101 gives one row for each of its two
        // periods.
        assertTrue(out.contains("[report] sca_outlaycostscompreport: 2 rows"), out);
        // 2024-01: completed 600 of material and 120 of overhead; the quantities are the product's
        assertTrue(out.contains("compqty=60, compamt=720, comporddiff=60"), out);
        // 2024-02 starts with the 40 left in 2024-01 (400 + 80) and completes 900 + 180
        assertTrue(out.contains("startqty=40, startamt=480, startorddiff=40"), out);
        assertTrue(out.contains("compqty=100, compamt=1080, comporddiff=90"), out);
        // summed over the range: 1200 + 600 put in, 720 + 1080 completed
        assertTrue(out.contains("[report] sca_outlaycostscompreport: 1 row"), out);
        // Quantities and ordinary differences add up the same way: completed 60 + 100 = 160 and 60
        // + 90 = 150.
        assertTrue(out.contains("currqty=160, curramt=1800, currorddiff=150, compqty=160, compamt=1800, comporddiff=150"), out);
    }

    /** Overhead of cost object 1003 (product 801) split over two expense items, and its allocations (Rent 1501, Power 1502); then the lines. */
    private static String[] overheadSplit(String... more) {
        // The difference result loaded here gives CO-3 amounts of 100 on subelement 912 and 60 on
        // subelement 913 for period 102. The allocations and the report line come from the caller.
        return ReductData.with(RunnerScripts.resource("/restore/outlaycosts-data.txt", RunnerScripts.join(new String[] { "app sca",
                "load er_expenseitemedit [{\"id\":1501,\"number\":\"E1\",\"name\":\"Rent\"},{\"id\":1502,\"number\":\"E2\",\"name\":\"Power\"}]",
                "load cad_subelement [{\"id\":913,\"number\":\"FEE2\",\"name\":\"Other fee\",\"type\":\"004\",\"enable\":true,\"status\":\"C\"}]",
                "load cad_costobject [{\"id\":1003,\"number\":\"CO-3\",\"billno\":\"CO-3\",\"name\":\"Order 3\",\"org\":100,\"costcenter\":600,\"material\":801,"
                        + "\"producttype\":\"C\",\"billstatus\":\"C\",\"bizstatus\":\"A\",\"enable\":true,\"status\":\"C\"}]",
                "load sca_diffcalcresult [{\"id\":1902,\"org\":100,\"costaccount\":200,\"period\":102,\"currency\":7,\"costcenter\":600,\"costobject\":1003,"
                        + "\"entryproduct\":801,\"entryentity\":[{\"element\":902,\"subelement\":912,\"curramt\":100},{\"element\":902,\"subelement\":913,\"curramt\":60}]}]" },
                more)));
    }

    @Test
    void expenseItemSplitOfASubelementNettingToZeroSharesItsAmountByAbsoluteAllocation() {
        String out = Runner.runFresh(overheadSplit(
                "load sca_mfgfeeallocco [{\"billno\":\"FA1\",\"org\":100,\"costaccount\":200,\"period\":102,\"benefcostcenter\":600,\"allocstatus\":\"2\",\"expenseitem\":1501,"
                        + "\"entryentity\":[{\"costobject\":1003,\"element\":902,\"subelement\":912,\"allocamt\":50},{\"costobject\":1003,\"element\":902,\"subelement\":913,\"allocamt\":30}]},"
                        + "{\"billno\":\"FA2\",\"org\":100,\"costaccount\":200,\"period\":102,\"benefcostcenter\":600,\"allocstatus\":\"2\",\"expenseitem\":1502,"
                        + "\"entryentity\":[{\"costobject\":1003,\"element\":902,\"subelement\":912,\"allocamt\":-50}]}]",
                "report sca_outlaycostsreport {\"org\":100,\"costaccount\":200,\"currency\":7,\"fperiod\":[102],\"displaymodel\":1,\"issubelement\":true,\"iscy\":true}"));
        // FEE1's allocations net to zero (50 and -50): each expense item takes half of its 100, though FEE2 (30) comes last
        assertTrue(out.contains("subelement=912, material=Rent, auxpty=0, matversion=0, baseunit=0, bookcurrency=7, startqty=0, startamt=0, startorddiff=0, "
                + "startdiffqty=0, startunjoindiffamt=0, startstdcostupamt=0, startactcostupamt=0, currqty=0, curramt=50,"), out);
        assertTrue(out.contains("subelement=912, material=Power, auxpty=0, matversion=0, baseunit=0, bookcurrency=7, startqty=0, startamt=0, startorddiff=0, "
                + "startdiffqty=0, startunjoindiffamt=0, startstdcostupamt=0, startactcostupamt=0, currqty=0, curramt=50,"), out);
        // The product subtotal is the whole result, 100 + 60 = 160, so splitting over expense
        // items neither adds nor loses any amount.
        assertTrue(out.contains("element=小计, subelement=null, material=Product 1") && out.contains("curramt=160,"), out);
    }

    @Test
    void expenseItemSplitTakesTheAllocationsOfTheChosenCostObjectOnly() {
        // Rent's only allocation is to cost object 1001 and Power's only allocation is to 1003,
        // while the report is filtered to cost object 1001.
        String out = Runner.runFresh(overheadSplit(
                "load sca_mfgfeeallocco [{\"billno\":\"FA1\",\"org\":100,\"costaccount\":200,\"period\":102,\"benefcostcenter\":600,\"allocstatus\":\"2\",\"expenseitem\":1501,"
                        + "\"entryentity\":[{\"costobject\":1001,\"element\":902,\"subelement\":912,\"allocamt\":50}]},"
                        + "{\"billno\":\"FA2\",\"org\":100,\"costaccount\":200,\"period\":102,\"benefcostcenter\":600,\"allocstatus\":\"2\",\"expenseitem\":1502,"
                        + "\"entryentity\":[{\"costobject\":1003,\"element\":902,\"subelement\":912,\"allocamt\":50}]}]",
                "report sca_outlaycostsreport {\"org\":100,\"costaccount\":200,\"currency\":7,\"fperiod\":[102],\"displaymodel\":2,\"issubelement\":true,"
                        + "\"iscy\":true,\"fcostobject\":[1001]}"));
        // by product, CO-1's overhead (80 carried in, 100 this period) all goes to Rent; Power is CO-3's
        assertTrue(out.contains("subelement=912, material=Rent, auxpty=0, matversion=0, baseunit=0, bookcurrency=7, startqty=0, startamt=80, startorddiff=0, "
                + "startdiffqty=0, startunjoindiffamt=0, startstdcostupamt=0, startactcostupamt=0, currqty=0, curramt=100,"), out);
        // Power allocated only to cost object 1003, which the filter leaves out, so no line for it
        // may appear.
        assertFalse(out.contains("material=Power"), out);
    }

    @Test
    void queryWithoutEndPeriodIsRefused() {
        // The script first sends the filter with a null end period, then sets the end period to
        // 102 and queries again, so one output holds both outcomes.
        String out = Runner.runFresh(ReductData.with("app sca",
                "report sca_outlaycostscompreport {\"costaccount\":[200],\"currency\":7,\"startperiod\":102,\"endperiod\":null}",
                "set endperiod 102", "query"));
        // the start period fills the end period; cleared, the query is refused
        assertTrue(out.contains("endperiod = 202402 2024-02 {id=102}"), out);
        assertTrue(out.contains("[tip] 有必填内容未填写。"), out);
        assertTrue(out.contains("[query refused] sca_outlaycostscompreport"), out);
        // with an end period the query runs; these orgs have no difference allocation results
        assertTrue(out.contains("[report] sca_outlaycostscompreport: 0 rows"), out);
    }
}
