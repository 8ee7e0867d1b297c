/*
 * Exercises the save and submit operations of sca_workqtycollec bills by feeding load and operate
 * commands to the OpTestData runner and searching its text output for the refusal message. The
 * first two tests need the header quantity to equal the sum of the entry quantities, including for
 * a bill that names no work activity. The third submits two bills in one batch and expects a
 * separate refusal for each record.
 */
package kd.macc.sca.opplugin.allocstd;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.RunnerScripts;
import kd.macc.sca.opplugin.OpTestData;

class WorkQtyCollecOpPluginTest {
    @Test
    void saveRefusesAHeaderQuantityOtherThanTheEntrySum() {
        // Header qty 10 against entries 4 + 5 = 9, so the sum is one short and save must refuse
        // the bill.
        String out = OpTestData.run("load bd_workactivity [{\"id\":310,\"number\":\"WA1\",\"name\":\"Activity one\",\"unit\":50}]",
                "load cad_costdriver [{\"id\":320,\"number\":\"CD2\",\"name\":\"Work driver\",\"status\":\"C\",\"enable\":true,\"appnum\":\"sca\",\"workactivity\":310}]",
                "load sca_workqtycollec [{\"id\":1800,\"billno\":\"W1\",\"org\":100,\"appnum\":\"sca\",\"costcenter\":200,\"workactivity\":310,\"qty\":10,"
                        + "\"entryentity\":[{\"benefcostcenter\":200,\"entryqty\":4},{\"benefcostcenter\":201,\"entryqty\":5}]}]",
                "operate sca_workqtycollec save 1800");
        assertTrue(out.contains("保存失败。单据头数量 ≠ 单据体数量合计。"), out);
    }

    @Test
    void aBillWithoutAUnitIsCheckedWithoutCrashing() {
        // The bill names no work activity, so it gets no unit from one, and its single entry of 4
        // is still checked against qty 10.
        String out = OpTestData.run("load sca_workqtycollec [{\"id\":1801,\"billno\":\"W2\",\"org\":100,\"appnum\":\"sca\",\"costcenter\":200,\"qty\":10,"
                        + "\"entryentity\":[{\"benefcostcenter\":200,\"entryqty\":4}]}]",
                "operate sca_workqtycollec save 1801");
        assertTrue(out.contains("保存失败。单据头数量 ≠ 单据体数量合计。"), out);
        // The runner prints "[exception]" when an operation throws, so its absence shows that the
        // missing unit does not break the check.
        assertFalse(out.contains("[exception]"), out);
    }

    @Test
    void submitRefusesEveryBillOfTheBatchWithACenterNotMappedToAFactory() {
        // The FACTORY script lines run before the bills, yet center CC1 is still expected to lack
        // a production-org mapping.
        String out = OpTestData.run(RunnerScripts.join(OpTestData.FACTORY,
                "load sca_workqtycollec [" + factoryBill(1802, "W3") + "," + factoryBill(1803, "W4") + "]",
                "operate sca_workqtycollec submit 1802,1803"));
        assertTrue(out.contains("提交失败。成本中心【CC1/Center one】未维护成本中心与生产组织对应表，请先维护对应表。 (record 1802)"), out);
        // One message per record id shows that refusing the first bill does not stop the second
        // from being checked and refused.
        assertTrue(out.contains("提交失败。成本中心【CC1/Center one】未维护成本中心与生产组织对应表，请先维护对应表。 (record 1803)"), out);
    }

    /**
     * Header qty 4 equals the single entry of 4, so the quantity rule passes and only the
     * cost-center-to-production-org check can refuse the bill.
     */
    private static String factoryBill(long id, String billno) {
        return "{\"id\":" + id + ",\"billno\":\"" + billno + "\",\"org\":100,\"manuorg\":110,\"appnum\":\"sca\",\"costcenter\":200,\"baseunit\":50,"
                + "\"qty\":4,\"entryentity\":[{\"benefcostcenter\":200,\"entryqty\":4}]}";
    }
}
