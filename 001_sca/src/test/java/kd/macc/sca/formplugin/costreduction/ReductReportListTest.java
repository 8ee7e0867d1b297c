/*
 * Checks the reduction report list: each report opens with a caption chosen by its bill type, and
 * a check report's item with findings drills down into a detail form.
 */
package kd.macc.sca.formplugin.costreduction;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class ReductReportListTest {
    @Test
    void aReportOpensWithTheCaptionOfItsBillType() {
        // Report 71 has bill type 2 and report 72 has bill type 1, and the two captions below tell
        // the calculation report from the legality check report.
        String out = Runner.runFresh(
                "load sca_reductreport [{\"id\":71,\"billtype\":\"2\",\"taskname\":\"Reduction 2024-01\"},{\"id\":72,\"billtype\":\"1\",\"taskname\":\"Check 2024-01\"}]",
                "app sca", "list sca_reductreport", "openrow 0", "close", "openrow 1");
        assertTrue(out.contains("pk 71 status EDIT\n  caption 实际成本还原计算报告\n"), out);
        assertTrue(out.contains("pk 72 status EDIT\n  caption 实际成本还原计算合法性检查报告\n"), out);
    }

    @Test
    void aCheckItemWithFindingsDrillsDownToItsDetails() {
        // H1's own cost belongs to the previous period, and it has no audited structure
        String out = Runner.runFresh(ReductData.with("load sca_calcresult [{\"id\":2001,\"billno\":\"CR-2\",\"billstatus\":\"C\",\"org\":100,"
                + "\"costaccount\":200,\"period\":101,\"currency\":7,\"costcenter\":600,\"costobject\":1002,\"entryentity\":[{\"caltype\":\"1\","
                + "\"datatype\":\"2\",\"element\":901,\"subelement\":911,\"material\":804,\"pdcompanount\":600}]}]",
                "app sca", "open sca_factcostreduction", "set checkmaterial true", "item check", "click btnok", "progress 20",
                "list sca_reductreport", "openrow 0", "print", "hyperlink subparam 1",
                "print"));
        // The check item ends with status 7 and one error. The loaded calculation result for H1
        // lies in period 101, while the shared data works in period 102.
        assertTrue(out.contains("  [1] checkitem=REDUCTCHECK02 半成品成本构成 {id=1386108939132735491} checkstatus=7 errorcount=1"), out);
        // Following hyperlink subparam 1 opens the detail form in new status and passes the entry
        // id as a parameter.
        assertTrue(out.contains("[opened] sca_reductcheckdetail (bill, page7, status ADDNEW, app sca) params {\"entryId\":"), out);
        assertTrue(out.contains("checkname = 半成品成本构成"), out);
        // The detail row names H1 (id 803) and says it has no completed cost in this period.
        assertTrue(out.contains("material=H1 Semi 1 {id=803} description=半成品Semi 1本期没有完工成本"), out);
    }
}
