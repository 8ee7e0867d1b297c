/*
 * Checks that deleting a WIP cost initialization bill (sca_wipcostinit) is refused once the
 * started standard-cost row for its org and cost account is marked initialized. Each test loads
 * that row for org 100 and cost account 600 with isinit true, a start period and a current period,
 * then loads the bills and runs delete on them.
 */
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

    @Test
    void everyRecordOnAnInitializedCostAccountIsRefused() {
        String out = OpTestData.run("load sca_startstdcost [{\"id\":1300,\"billno\":\"SS1\",\"org\":100,\"appnum\":\"sca\","
                + "\"entryentity\":[{\"costaccount\":600,\"isinit\":true,\"isenabled\":true,\"startperiod\":901,\"currentperiod\":902}]}]",
                "load sca_wipcostinit [{\"id\":1301,\"billno\":\"W1\",\"org\":100,\"costaccount\":600},{\"id\":1302,\"billno\":\"W2\",\"org\":100,\"costaccount\":600}]",
                "operate sca_wipcostinit delete 1301,1302", "records sca_wipcostinit billno");
        // Both ids get their own refusal from one delete command. Listing billno afterwards shows
        // that W1 and W2 are both still stored.
        assertTrue(out.contains("删除失败。成本账簿已经结束初始化。 (record 1301)") && out.contains("删除失败。成本账簿已经结束初始化。 (record 1302)"), out);
        assertTrue(out.contains("billno=W1") && out.contains("billno=W2"), out);
    }
}
