/*
 * Deletes two sca_equivalent bills in one call and checks that only the bill whose period is not
 * current is refused and kept.
 */
package kd.macc.sca.opplugin.equivalent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.opplugin.OpTestData;

class EquivalentDeleteOpTest {
    @Test
    void deleteKeepsRecordsOfAnotherPeriod() {
        String out = OpTestData.run("load sca_equivalent [{\"id\":1200,\"billno\":\"EQ1\",\"org\":100,\"costaccount\":600,\"period\":901},"
                + "{\"id\":1201,\"billno\":\"EQ2\",\"org\":100,\"costaccount\":600,\"period\":902}]",
                "operate sca_equivalent delete 1200,1201", "records sca_equivalent billno");
        assertTrue(out.contains("删除失败,核算期间不是当前期间的数据不允许删除,请检查。 (record 1200)"), out);
        // Exactly one record remains, EQ1, so EQ2 of period 902 was deleted.
        assertTrue(out.contains("[records] sca_equivalent: 1\n  id=1200, billno=EQ1"), out);
    }
}
