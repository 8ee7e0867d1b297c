/*
 * Opens the period-end result page on a stored calculation report and checks the labels and link
 * that its report button brings up.
 */
package kd.macc.sca.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class CalcReportEditPluginTest {
    @Test
    void resultPageOpensTheCalculationReportWithItsCountsTimeAndDifferenceLinks() {
        // The labels read from nextpagepara: checkNoPassCount 1, successCcCount 2 and
        // successCoCount 3. A usetime of 65 seconds shows as 1 minute 5 seconds. The hyperlink on
        // entry row 0 opens the resource-use comparison form.
        String out = Runner.runFresh(
                "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org 1\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
                "load bd_period [{\"id\":202401,\"number\":\"2024-01\",\"begindate\":\"2024-01-01\",\"enddate\":\"2024-01-31\"}]",
                "load sca_calcreport [{\"id\":800,\"accountorg\":100,\"period\":202401,\"reporttype\":\"1\",\"taskname\":\"期末成本计算\",\"usetime\":65,"
                        + "\"nextpagepara\":\"{\\\"checkNoPassCount\\\":1,\\\"checkRemaindCount\\\":0,\\\"successCcCount\\\":2,\\\"successCoCount\\\":3}\","
                        + "\"entryentity\":[{\"detailstep\":\"资源耗用量归集单与源单存在差异\",\"dtstatus\":\"4\"}]}]",
                "app sca", "open sca_finishcalend {\"calcrecordid\":\"800\"}", "click btncalcrpt", "controls", "hyperlink detailstep 0");
        assertTrue(out.contains("labcheckfail (Label) {\"text\":\"1\"}") && out.contains("labsuccesscount (Label) {\"text\":\"2\"}")
                && out.contains("labsuccesscocount (Label) {\"text\":\"3\"}") && out.contains("labusetime (Label) {\"text\":\"1分5秒\"}"), out);
        assertTrue(out.contains("[show form] cad_resourceuselogarithm status"), out);
    }
}
