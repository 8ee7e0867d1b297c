package kd.macc.sca.formplugin.costreduction;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class ReductReportListTest {
    @Test
    void aReportOpensWithTheCaptionOfItsBillType() {
        String out = Runner.runFresh(
                "load sca_reductreport [{\"id\":71,\"billtype\":\"2\",\"taskname\":\"Reduction 2024-01\"},{\"id\":72,\"billtype\":\"1\",\"taskname\":\"Check 2024-01\"}]",
                "app sca", "list sca_reductreport", "openrow 0", "close", "openrow 1");
        assertTrue(out.contains("pk 71 status EDIT\n  caption 实际成本还原计算报告\n"), out);
        assertTrue(out.contains("pk 72 status EDIT\n  caption 实际成本还原计算合法性检查报告\n"), out);
    }
}
