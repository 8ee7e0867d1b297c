package kd.macc.sca.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class RestoreCalcreportEditPluginTest {

    @Test
    void calcReportLinksToTheCheckReportAndTheReconciliation() throws Exception {
        List<String> lines = new ArrayList<>();
        try (InputStream in = getClass().getResourceAsStream("/restore/diffcalc-data.txt")) {
            lines.addAll(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().collect(Collectors.toList()));
        }
        lines.addAll(Arrays.asList("app sca", "open sca_differencecalcwizards", "set period 102", "op diffcalc", "progress 20",
                "click calcreport", "hyperlink item 1", "page sca_diffalloccheckrpt", "query",
                "page sca_restore_calcreport", "hyperlink param 0"));
        String out = Runner.runFresh(lines.toArray(new String[0]));
        assertTrue(out.contains("caption 差异分摊计算报告"), out);
        assertTrue(out.contains("element=901, subelement=911, difftype=, diffamt=1000, compamt=800, endamt=200, allocamt=1000, balance=0"), out);
        // row 0 opens the check report (a report whose task name names the check: its result panel is hidden)
        assertTrue(out.contains("caption 差异分摊计算合法性检查报告"), out);
        assertTrue(out.contains("[visible=false] flexpanelap3"), out);
    }
}
