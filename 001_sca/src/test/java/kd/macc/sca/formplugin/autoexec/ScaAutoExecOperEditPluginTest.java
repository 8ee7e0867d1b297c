/*
 * Checks that the operation combo offers only the operations of the picked business object and
 * clears the chosen operation when the business changes. It also checks that OK with the business
 * cleared leaves no operations and shows a tip.
 */
package kd.macc.sca.formplugin.autoexec;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class ScaAutoExecOperEditPluginTest {
    @Test
    void operationsFollowTheBusinessPicked() {
        String out = Runner.runFresh("open sca_autoexec_oper {\"bussiness\":\"sca_matalloc\",\"oper\":\"bar_allocate\"}", "controls",
                "set bussiness sca_mfgfeealloc", "controls");
        // sca_matalloc offers importcollc and bar_allocate, while sca_mfgfeealloc offers only
        // alloc and resets oper to null.
        assertTrue(out.contains("oper = bar_allocate") && out.contains("oper (ComboEdit) {\"comboItems\":[{\"value\":\"importcollc\"},{\"value\":\"bar_allocate\"}]}"), out);
        assertTrue(out.contains("bussiness = sca_mfgfeealloc\n  oper = null") && out.contains("{\"comboItems\":[{\"value\":\"alloc\"}]}"), out);
    }

    @Test
    void aClearedBusinessLeavesNoOperationsAndOkAsksForBoth() {
        String out = Runner.runFresh("open sca_autoexec_oper", "set bussiness sca_matalloc", "set bussiness null", "controls", "click btnok");
        assertTrue(out.contains("oper (ComboEdit) {\"comboItems\":[]}"), out);
        assertTrue(out.contains("[tip] 请选择业务对象和操作。"), out);
    }
}
