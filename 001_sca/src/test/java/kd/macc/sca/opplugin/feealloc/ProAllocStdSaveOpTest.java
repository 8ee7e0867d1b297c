/*
 * Saves two production allocation bills whose product rows set cost-driver detail 4. One uses
 * material sub-element 71 (type 001) and the other uses sub-element 73 (type 002), and the test
 * checks that the save refuses the second with the material-stocktake message.
 */
package kd.macc.sca.opplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.opplugin.OpTestData;

class ProAllocStdSaveOpTest {
    @Test
    void stocktakeRuleIsOnlyForMaterialSubElements() {
        String out = OpTestData.run(ProAllocStdOpPluginTest.SUB_ELEMENTS,
                "load sca_proallocstd [" + ProAllocStdOpPluginTest.bill(1600, 200, "{\"subelement\":71,\"costdriverdetail\":\"4\"}") + ","
                        + ProAllocStdOpPluginTest.bill(1601, 200, "{\"subelement\":73,\"costdriverdetail\":\"4\"}") + "]",
                "operate sca_proallocstd save 1600,1601");
        assertTrue(out.contains("[operation] save on sca_proallocstd failed [1600]"), out);
        assertTrue(out.contains("成本子要素属性不等于物料的，不能设置【在产成本按材料盘点计算】 (record 1601)"), out);
    }
}
