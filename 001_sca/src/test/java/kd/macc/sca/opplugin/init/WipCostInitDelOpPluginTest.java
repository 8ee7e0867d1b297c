package kd.macc.sca.opplugin.init;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.opplugin.OpTestData;

class WipCostInitDelOpPluginTest {
    @Test
    void deleteIsRefusedOnceTheCostAccountEndedInitialization() {
        String out = OpTestData.run("load sca_startstdcost [{\"id\":1300,\"billno\":\"SS1\",\"org\":100,\"appnum\":\"sca\","
                + "\"entryentity\":[{\"costaccount\":600,\"isinit\":true,\"isenabled\":true,\"startperiod\":901,\"currentperiod\":902}]}]",
                "load sca_wipcostinit [{\"id\":1301,\"billno\":\"W1\",\"org\":100,\"costaccount\":600}]",
                "operate sca_wipcostinit delete 1301");
        assertTrue(out.contains("删除失败。成本账簿已经结束初始化。 (record 1301)"), out);
    }
}
