/*
 * Deletes a confirmed and an unconfirmed sca_matalloc record together. The confirmed one must be
 * refused, and the other is deleted with a cost change record written for its cost object.
 */
package kd.macc.sca.opplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.opplugin.OpTestData;

class MatAllocateDelOpPluginTest {
    @Test
    void deleteRefusesConfirmedRecordsAndLogsTheChangeOfTheOthers() {
        // allocstatus "2" marks MA1 as confirmed. MA2 has status "1" and a cost center.
        String out = OpTestData.run("load sca_matalloc [{\"id\":1400,\"billno\":\"MA1\",\"org\":100,\"costaccount\":600,\"period\":902,\"allocstatus\":\"2\",\"costobject\":500},"
                + "{\"id\":1401,\"billno\":\"MA2\",\"org\":100,\"costaccount\":600,\"period\":902,\"allocstatus\":\"1\",\"costobject\":500,\"costcenter\":200}]",
                "operate sca_matalloc delete 1400,1401", "records sca_matalloc billno", "records sca_costchangerecord businessbill,costobject.billno");
        assertTrue(out.contains("不能删除。当前材料耗用记录已经确认分配结果。 (record 1400)"), out);
        assertTrue(out.contains("[records] sca_matalloc: 1\n  id=1400, billno=MA1"), out);
        // The change record of the deleted MA2 carries its cost object 500, printed as CO1.
        assertTrue(out.contains("businessbill=sca_matalloc, costobject.billno=CO1"), out);
    }
}
