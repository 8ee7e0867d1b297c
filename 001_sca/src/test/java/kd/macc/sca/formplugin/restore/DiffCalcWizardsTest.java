package kd.macc.sca.formplugin.restore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.runner.Runner;

class DiffCalcWizardsTest {

    @Test
    void diffAllocationRunsToTheResultPageAndSplitsTheDifference() throws Exception {
        String out = Runner.runFresh(withData("app sca", "open sca_differencecalcwizards", "set period 102", "op diffcalc"));
        assertTrue(out.contains("[opened] sca_difftaskrunning"), out);
        waitForTask();
        out = run("progress 1", "pages",
                "report sca_diffalloccheckrpt {\"forg\":100,\"costacc\":200,\"currency\":7,\"headperiod\":102,\"showdiffdetail\":true,\"showdiffonly\":true,\"difftypes\":\"G\"}",
                "report sca_outlaycostsreport {\"org\":100,\"costaccount\":200,\"currency\":7,\"fperiod\":[102],\"displaymodel\":1}");
        assertTrue(out.contains("[progress] diffprogressbarap 100%"), out);
        assertTrue(out.contains("sca_restorecalcend"), out);
        // 600 carried in + 400 this period, finished 80 / (40 × 0.5 + 80) → 800 completed, 200 ending WIP
        assertTrue(out.contains("difftype=G, diffamt=1000, compamt=800, endamt=200, allocamt=1000, balance=0"), out);
        // the actual cost report reads the split back from sca_diffcalcresult
        assertTrue(out.contains("[report] sca_outlaycostsreport: 1 row"), out);
        assertTrue(out.contains("compqty=80, compamt=3600, comporddiff=800"), out);
        assertTrue(out.contains("endqty=40, endamt=800, endorddiff=200"), out);
    }

    @Test
    void overallStrategyRefusesTheCalculation() {
        List<String> lines = new ArrayList<>(Arrays.asList(withData()));
        lines.add("load cad_sysparam [{\"id\":1700,\"org\":100,\"costaccount\":200,\"tab\":\"costaccounttabpage\",\"appnum\":\"sca\",\"reductstrategy\":\"OVERALL_REDUCT\"}]");
        lines.addAll(Arrays.asList("app sca", "open sca_differencecalcwizards", "op diffcalc"));
        String out = Runner.runFresh(lines.toArray(new String[0]));
        assertTrue(out.contains("不能启用差异分摊计算。当前差异分摊策略是综合分摊，需要调整为分项分摊才可以启用。"), out);
    }

    static String[] withData(String... more) {
        List<String> lines = new ArrayList<>();
        try (InputStream in = DiffCalcWizardsTest.class.getResourceAsStream("/restore/diffcalc-data.txt")) {
            lines.addAll(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().collect(Collectors.toList()));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        lines.addAll(Arrays.asList(more));
        return lines.toArray(new String[0]);
    }

    /** Continues the script on the current database and pages. */
    static String run(String... lines) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Runner(new PrintStream(bytes, true, "UTF-8")).run(new BufferedReader(new StringReader(String.join("\n", lines))));
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** The task runs on a background thread; waits until its record is finished or failed. */
    static void waitForTask() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            boolean done = false;
            for (DynamicObject record : QueryServiceHelper.query("sca_taskrecord", "status", null)) {
                done = "3".equals(record.getString("status")) || "4".equals(record.getString("status"));
            }
            if (done) {
                return;
            }
            Thread.sleep(100);
        }
    }
}
