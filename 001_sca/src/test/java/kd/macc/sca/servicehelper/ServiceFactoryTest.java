package kd.macc.sca.servicehelper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;
import kd.macc.sca.formplugin.calc.StdCostCalcData;

class ServiceFactoryTest {
    @Test
    void calculationServiceIsCalledByItsRegisteredNameAndAnUnknownNameIsRefused() {
        String out = Runner.runFresh(StdCostCalcData.with(
                "call CostCalcService periodEndCalc [\"{\\\"orgId\\\": 100, \\\"costAccountId\\\": 200, \\\"periodId\\\": 101}\"]",
                "call CostCalcServices finishCalc [\"{}\"]"));
        // both cost objects of cost center 600 are calculated and carry unabsorbed fee
        assertTrue(out.contains("[result] CostCalcService.periodEndCalc = {\"allSuccess\":true,") && out.contains("\"successCoCounts\":{\"600\":2}")
                && out.contains("\"unAbsorbCoCounts\":{\"600\":2}"), out);
        assertTrue(out.contains("java.lang.RuntimeException: CostCalcServices对应的服务实现未找到"), out);
    }
}
