package kd.macc.sca.report.restore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;
import kd.macc.sca.formplugin.costreduction.ReductData;

class OutlayCostsFormNewPluginTest {

    @Test
    void queryWithoutEndPeriodIsRefused() {
        String out = Runner.runFresh(ReductData.with("app sca",
                "report sca_outlaycostscompreport {\"costaccount\":[200],\"currency\":7,\"startperiod\":102,\"endperiod\":null}",
                "set endperiod 102", "query"));
        // the start period fills the end period; cleared, the query is refused
        assertTrue(out.contains("endperiod = 202402 2024-02 {id=102}"), out);
        assertTrue(out.contains("[tip] 有必填内容未填写。"), out);
        assertTrue(out.contains("[query refused] sca_outlaycostscompreport"), out);
        // with an end period the form lets the query through (its data plug-in is not in the repo)
        assertTrue(out.contains("The report sca_outlaycostscompreport names no queryPlugin"), out);
    }
}
