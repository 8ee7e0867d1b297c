package kd.macc.sca.formplugin.allocstd;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class WorkQtyCollecEditPluginTest {
    @Test
    void headerQtyIsTheSumOfTheEntryQuantities() {
        String out = Runner.runFresh(
                "open sca_workqtycollec",
                "addrow entryentity 2",
                "setrow entryentity 0 entryqty 5",
                "setrow entryentity 1 entryqty 2.5");
        assertTrue(out.contains("qty = 7.5"), out);
    }
}
