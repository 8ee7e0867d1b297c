package kd.macc.sca.opplugin.allocstd;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.opplugin.OpTestData;

class WorkQtyCollecOpPluginTest {
    @Test
    void saveRefusesAHeaderQuantityOtherThanTheEntrySum() {
        String out = OpTestData.run("load bd_workactivity [{\"id\":310,\"number\":\"WA1\",\"name\":\"Activity one\",\"unit\":50}]",
                "load cad_costdriver [{\"id\":320,\"number\":\"CD2\",\"name\":\"Work driver\",\"status\":\"C\",\"enable\":true,\"appnum\":\"sca\",\"workactivity\":310}]",
                "load sca_workqtycollec [{\"id\":1800,\"billno\":\"W1\",\"org\":100,\"appnum\":\"sca\",\"costcenter\":200,\"workactivity\":310,\"qty\":10,"
                        + "\"entryentity\":[{\"benefcostcenter\":200,\"entryqty\":4},{\"benefcostcenter\":201,\"entryqty\":5}]}]",
                "operate sca_workqtycollec save 1800");
        assertTrue(out.contains("保存失败。单据头数量 ≠ 单据体数量合计。"), out);
    }

    @Test
    void aBillWithoutAUnitIsCheckedWithoutCrashing() {
        String out = OpTestData.run("load sca_workqtycollec [{\"id\":1801,\"billno\":\"W2\",\"org\":100,\"appnum\":\"sca\",\"costcenter\":200,\"qty\":10,"
                        + "\"entryentity\":[{\"benefcostcenter\":200,\"entryqty\":4}]}]",
                "operate sca_workqtycollec save 1801");
        assertTrue(out.contains("保存失败。单据头数量 ≠ 单据体数量合计。"), out);
        assertFalse(out.contains("[exception]"), out);
    }
}
