package kd.macc.sca.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;
import kd.macc.sca.RunnerScripts;

class RestoreCalcreportEditPluginTest {

    @Test
    void calcReportLinksToTheCheckReportAndTheReconciliation() {
        String out = Runner.runFresh(RunnerScripts.resource("/restore/diffcalc-data.txt", "app sca", "open sca_differencecalcwizards",
                "set period 102", "op diffcalc", "progress 20", "click calcreport", "hyperlink item 1", "page sca_diffalloccheckrpt", "query",
                "page sca_restore_calcreport", "hyperlink param 0", "page sca_restorecalcend", "click btncalcdetcomp", "query"));
        assertTrue(out.contains("caption 差异分摊计算报告"), out);
        assertTrue(out.contains("element=901, subelement=911, difftype=, diffamt=1000, compamt=800, endamt=200, allocamt=1000, balance=0"), out);
        // row 0 opens the check report (a report whose task name names the check: its result panel is hidden)
        assertTrue(out.contains("caption 差异分摊计算合法性检查报告"), out);
        assertTrue(out.contains("[visible=false] flexpanelap3"), out);
        // the result page's detail report shows the calculated period in its filter and gives the cost object's row
        assertTrue(out.contains("fperiod = [202402 2024-02 {id=102}]"), out);
        assertTrue(out.contains("period=102, costcenter=600, costobject=1001, bizstatus=A, material=Product 1"), out);
    }
}
