/*
 * Checks the custom cost-driver list's delete, forced delete and effect buttons. It reuses the
 * edit test's run helper, so START and OpTestData's data sit under each script.
 */
package kd.macc.sca.formplugin.allocstd;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DiyCostDriverListPluginTest {
    @Test
    void effectiveBillsAreKeptFromDeleteButGoWithForcedDelete() {
        // Bill D1 has effect status E, so plain delete is cancelled with a tip. Forced delete asks
        // for a confirm, and "answer ok" removes the bill, leaving zero records.
        String out = DiyCostDriverEditPluginTest.run(
                "load sca_diycostdriver [{\"id\":710,\"billno\":\"D1\",\"org\":100,\"costaccount\":600,\"costdriver\":300,\"appnum\":\"sca\",\"effectstatus\":\"E\"}]",
                "org 100", "list sca_diycostdriver", "pick 0", "item delete delete", "item forcedelete", "answer ok",
                "records sca_diycostdriver billno");
        assertTrue(out.contains("[tip] 不允许删除生效/失效状态的单据\n[item click cancelled] delete"), out);
        assertTrue(out.contains("[confirm ok/cancel] 此次删除可能会导致有效期间不连续，是否继续？"), out);
        assertTrue(out.contains("[records] sca_diycostdriver: 0"), out);
    }

    @Test
    void effectOfAnOrgWithoutACostAccountRunsWithoutThePeriodConfirm() {
        String out = DiyCostDriverEditPluginTest.run(
                "load bos_org [{\"id\":101,\"number\":\"ORG2\",\"name\":\"Org two\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
                "load cad_sysparam [{\"accountorg\":101,\"appnum\":\"sca\",\"enableeffect\":true}]",
                "load sca_diycostdriver [{\"id\":711,\"billno\":\"D2\",\"org\":101,\"costdriver\":300,\"appnum\":\"sca\",\"effectstatus\":\"A\"}]",
                "org 101", "app sca", "list sca_diycostdriver", "pick 0", "item tbleffect effect");
        // Org 101 has no cost account in the start data, so the effect succeeds without the period
        // confirm. Only output after the click is examined.
        String afterClick = out.substring(out.lastIndexOf("> item tbleffect"));
        assertTrue(afterClick.contains("[operation] effect succeeded") && !afterClick.contains("当前生效期间"), out);
    }
}
