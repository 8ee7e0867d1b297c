/*
 * Checks that calling a service name with no registered implementation fails with a
 * RuntimeException naming that service.
 */
package kd.macc.sca.servicehelper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class ServiceFactoryTest {
    @Test
    void anUnknownServiceNameIsRefused() {
        String out = Runner.runFresh("call CostCalcServices finishCalc [\"{}\"]");
        assertTrue(out.contains("java.lang.RuntimeException: CostCalcServices对应的服务实现未找到"), out);
    }
}
