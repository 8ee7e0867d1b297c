/*
 * Checks the save rules of cost structure sheets (sca_coststructuresheet): one sheet per product,
 * and a bill number that is filled in and not used by another sheet.
 */
package kd.macc.sca.opplugin.restore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.opplugin.OpTestData;

class CoststructuresheetSaveOpPluginTest {
    @Test
    void aSecondSheetForTheSameProductAndOneWithoutNumberAreRefused() {
        // Sheet 1100 for product 400 is saved first, so the later batch meets an existing sheet
        // for that product. Sheet 1102 has no billno and no product.
        String out = OpTestData.run("load sca_coststructuresheet [{\"id\":1100,\"billno\":\"CS1\",\"org\":100,\"costaccount\":600,\"product\":400}]",
                "operate sca_coststructuresheet save 1100",
                "load sca_coststructuresheet [{\"id\":1101,\"billno\":\"CS2\",\"org\":100,\"costaccount\":600,\"product\":400},{\"id\":1102,\"org\":100,\"costaccount\":600}]",
                "operate sca_coststructuresheet save 1101,1102");
        assertTrue(out.contains("[operation] save on sca_coststructuresheet succeeded [1100]"), out);
        assertTrue(out.contains("产品[M1/Mat one]已经设置了成本结构，不允许重复设置。 (record 1101)"), out);
        assertTrue(out.contains("请填写“单据编号”。 (record 1102)"), out);
    }

    @Test
    void aBillNumberUsedByAnotherSheetIsRefused() {
        // Material 401 is loaded so that 1103 has a product of its own. Sheet 1100 is only loaded,
        // not saved, yet its bill number CS1 already blocks 1103.
        String out = OpTestData.run("load bd_material [{\"id\":401,\"number\":\"M2\",\"name\":\"Mat two\",\"status\":\"C\",\"enable\":true}]",
                "load sca_coststructuresheet [{\"id\":1100,\"billno\":\"CS1\",\"org\":100,\"costaccount\":600,\"product\":400},"
                        + "{\"id\":1103,\"billno\":\"CS1\",\"org\":100,\"costaccount\":600,\"product\":401}]",
                "operate sca_coststructuresheet save 1103");
        assertTrue(out.contains("已存在单据编号CS1。 (record 1103)"), out);
    }
}
