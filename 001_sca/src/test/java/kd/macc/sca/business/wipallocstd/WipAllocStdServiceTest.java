/*
 * Exercises the service's two assembly checks against seeded cost centers and cost-object rules.
 * Each check is called through the runner, and its result is read back from the transcript line
 * "name = value".
 */
package kd.macc.sca.business.wipallocstd;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class WipAllocStdServiceTest {
    @Test
    void assemblyIsAllowedOnlyForCostCentersWithAnAuditedAssemblyRule() {
        // Three calls run on one database. The first is center 500, which has an audited RO rule
        // and sub-element type "001". The second is the same center with an empty type. The third
        // is center 501, which no rule names.
        String out = Runner.runFresh(
                "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org 1\"}]",
                "load bos_costcenter [{\"id\":500,\"number\":\"CC1\",\"name\":\"Workshop 1\",\"accountorg\":100,\"orgduty\":4}]",
                "load cad_costobjectrule [{\"number\":\"R1\",\"accountorg\":100,\"costcenter\":500,\"status\":\"C\",\"biztype\":\"RO\"}]",
                "call kd.macc.sca.business.wipallocstd.WipAllocStdService isAllowAssemblyByOrgCc [100,500,\"CC1\",\"001\"]",
                "call kd.macc.sca.business.wipallocstd.WipAllocStdService isAllowAssemblyByOrgCc [100,500,\"CC1\",\"\"]",
                "call kd.macc.sca.business.wipallocstd.WipAllocStdService isAllowAssemblyByOrgCc [100,501,\"CC2\",\"001\"]");
        // A null result is the allowed case. The two messages below are refusals: the first for
        // the empty sub-element type, the second for a center with no org–cost-center rule.
        assertTrue(out.contains("isAllowAssemblyByOrgCc = null"), out);
        assertTrue(out.contains("isAllowAssemblyByOrgCc = 成本子要素类型为空"), out);
        assertTrue(out.contains("isAllowAssemblyByOrgCc = 未获取到核算组织-成本中心成本核算对象规则！"), out);
    }

    @Test
    void aCostCenterRuleOfAnotherMethodTakesItsCenterOutOfAnOrgWideWorkOrderRule() {
        // R1 names no cost center, so it applies to all of org 100. R2 names center 501 and
        // carries biztype PB instead of RO.
        String out = Runner.runFresh(
                "load bos_costcenter [{\"id\":500,\"number\":\"CC1\",\"accountorg\":100,\"status\":\"C\",\"enable\":true},"
                        + "{\"id\":501,\"number\":\"CC2\",\"accountorg\":100,\"status\":\"C\",\"enable\":true}]",
                "load cad_costobjectrule [{\"number\":\"R1\",\"accountorg\":100,\"status\":\"C\",\"biztype\":\"RO\"},"
                        + "{\"number\":\"R2\",\"accountorg\":100,\"costcenter\":501,\"status\":\"C\",\"biztype\":\"PB\"}]",
                "call kd.macc.sca.business.wipallocstd.WipAllocStdService getAllowAssemblyCC [100]");
        // Only 500 comes back. Center 501 is dropped because a rule of its own, with a different
        // biztype, overrides the org-wide RO rule.
        assertTrue(out.contains("getAllowAssemblyCC = [500]"), out);
    }
}
