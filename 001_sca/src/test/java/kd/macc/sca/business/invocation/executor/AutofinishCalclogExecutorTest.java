package kd.macc.sca.business.invocation.executor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class AutofinishCalclogExecutorTest {

    @Test
    void finishCalculationStepSettlesTheFinishedCostObjectOfTheSchemeAccount() throws IOException {
        List<String> lines = new ArrayList<>();
        try (InputStream in = getClass().getResourceAsStream("/calc/stdcost-data.txt")) {
            lines.addAll(Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")));
        }
        lines.add("load bos_user [{\"id\":1,\"number\":\"u1\",\"name\":\"User 1\"}]");
        lines.add("call CostCalcService periodEndCalc [\"{\\\"orgId\\\": 100, \\\"costAccountId\\\": 200, \\\"periodId\\\": 101}\"]");
        lines.add("load sca_autoexecsheme [{\"id\":5000,\"number\":\"S1\",\"name\":\"S1\",\"enable\":\"1\",\"executor\":1,\"entryentity\":"
                + "[{\"businesstype\":\"sca_finishcalwizards\",\"autoexecoper\":{\"number\":\"AUTOCALC\"}}],"
                + "\"orgentry\":[{\"org\":100,\"costaccount\":200,\"user\":1}]}]");
        lines.add("task kd.macc.sca.business.task.ScaAutoExecSchemeTask {\"schemeId\":5000,\"appId\":\"sca\"}");
        lines.add("records sca_costconfirm costobject.number,costaccount.number");
        String out = Runner.runFresh(lines.toArray(new String[0]));
        // CO-2 is finished (50 of 50) and confirmed; CO-1 (60 of 100) is not
        assertTrue(out.contains("[records] sca_costconfirm: 1") && out.contains("costobject.number=CO-2, costaccount.number=CA1"), out);
    }
}
