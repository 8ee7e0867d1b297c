package kd.macc.sca.report.restore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;
import kd.macc.sca.RunnerScripts;
import kd.macc.sca.formplugin.costreduction.ReductData;

class OutlayCostsFormNewPluginTest {

    @Test
    void resultPageOpensTheReportOverTwoPeriods() {
        String out = RunnerScripts.runFresh(ReductData.with(), RunnerScripts.resource("/restore/outlaycosts-data.txt", "app sca",
                "open sca_restorecalcend {\"custparam\":\"{\\\"orgId\\\":100,\\\"costAccountId\\\":200,\\\"periodId\\\":102,\\\"currencyId\\\":7,"
                        + "\\\"costCenterIds\\\":[],\\\"time\\\":3,\\\"checkNoPassCount\\\":0,\\\"checkRemaindCount\\\":0,\\\"successCcCount\\\":1,"
                        + "\\\"failCcCount\\\":0,\\\"successCoCount\\\":1,\\\"checkResultId\\\":0,\\\"calcReportId\\\":0,\\\"isSuccess\\\":true}\"}",
                "click btncalcdetcomprehensive", "set startperiod 101", "set difftypes G", "query", "set issumbyperiod true", "query"));
        assertTrue(out.contains("[opened] sca_outlaycostscompreport"), out);
        assertTrue(out.contains("[report] sca_outlaycostscompreport: 2 rows"), out);
        // 2024-01: completed 600 of material and 120 of overhead; the quantities are the product's
        assertTrue(out.contains("compqty=60, compamt=720, comporddiff=60"), out);
        // 2024-02 starts with the 40 left in 2024-01 (400 + 80) and completes 900 + 180
        assertTrue(out.contains("startqty=40, startamt=480, startorddiff=40"), out);
        assertTrue(out.contains("compqty=100, compamt=1080, comporddiff=90"), out);
        // summed over the range: 1200 + 600 put in, 720 + 1080 completed
        assertTrue(out.contains("[report] sca_outlaycostscompreport: 1 row"), out);
        assertTrue(out.contains("currqty=160, curramt=1800, currorddiff=150, compqty=160, compamt=1800, comporddiff=150"), out);
    }

    @Test
    void queryWithoutEndPeriodIsRefused() {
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
