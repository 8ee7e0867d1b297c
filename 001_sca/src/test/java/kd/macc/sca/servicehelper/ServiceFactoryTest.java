package kd.macc.sca.servicehelper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class ServiceFactoryTest {
    @Test
    void calculationServiceIsCalledByItsRegisteredNameAndAnUnknownNameIsRefused() throws IOException {
        List<String> lines = new ArrayList<>();
        try (InputStream in = getClass().getResourceAsStream("/calc/stdcost-data.txt")) {
            lines.addAll(Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")));
        }
        lines.add("call CostCalcService periodEndCalc [\"{\\\"orgId\\\": 100, \\\"costAccountId\\\": 200, \\\"periodId\\\": 101}\"]");
        lines.add("call CostCalcServices finishCalc [\"{}\"]");
        String out = Runner.runFresh(lines.toArray(new String[0]));
        // both cost objects of cost center 600 are calculated and carry unabsorbed fee
        assertTrue(out.contains("[result] CostCalcService.periodEndCalc = {\"allSuccess\":true,") && out.contains("\"successCoCounts\":{\"600\":2}")
                && out.contains("\"unAbsorbCoCounts\":{\"600\":2}"), out);
        assertTrue(out.contains("java.lang.RuntimeException: CostCalcServices对应的服务实现未找到"), out);
    }
}
