/*
 * Runs audit, unaudit and submit on sca_absorbadjust bills through OpTestData. Each test reads
 * either the change records written by audit or the bill statuses left after a refused operation.
 */
package kd.macc.sca.opplugin.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.opplugin.OpTestData;

class AbsorbCostOpsTest {
    /**
     * AB1 (period 902, status B, cost center 200) can be audited. AB2 (period 901) is already
     * audited and has no cost center.
     */
    private static final String BILLS = "load sca_absorbadjust [{\"id\":1500,\"billno\":\"AB1\",\"org\":100,\"costaccount\":600,\"period\":902,"
            + "\"costobject\":500,\"costcenter\":200,\"billstatus\":\"B\",\"entryentity\":[{\"amount\":10}]},"
            + "{\"id\":1501,\"billno\":\"AB2\",\"org\":100,\"costaccount\":600,\"period\":901,\"costobject\":500,\"billstatus\":\"C\",\"entryentity\":[{\"amount\":10}]}]";

    @Test
    void auditWritesAChangeRecordForASettledCostObject() {
        // bizstatus B on the account row of cost object 500 in cost account 600 marks that object
        // as settled, which is what makes audit write a change record.
        String out = OpTestData.run("load cad_costobjectaccount [{\"costobject\":500,\"costaccount\":600,\"bizstatus\":\"B\"}]", BILLS,
                "operate sca_absorbadjust audit 1500", "records sca_costchangerecord businessbill,bizstatus,costobject.billno");
        assertTrue(out.contains("businessbill=sca_absorbadjust, bizstatus=A, costobject.billno=CO1"), out);
    }

    @Test
    void unauditRefusesBillsOfAnEarlierPeriod() {
        // Auditing 1500 first leaves both bills audited. The unaudit then refuses AB2, whose
        // period 901 is earlier than the current closing period, while AB1 goes back to status A.
        String out = OpTestData.run(BILLS, "operate sca_absorbadjust audit 1500", "operate sca_absorbadjust unaudit 1501,1500",
                "records sca_absorbadjust billstatus");
        assertTrue(out.contains("单据AB2期间比当前结账期间小，不能反审核 (record 1501)"), out);
        assertTrue(out.contains("id=1500, billstatus=A"), out);
    }

    @Test
    void submitRequiresEntries() {
        // The bill has no entryentity at all. Submit refuses it and leaves status A unchanged.
        String out = OpTestData.run("load sca_absorbadjust [{\"id\":1502,\"billno\":\"AB3\",\"org\":100,\"costaccount\":600,\"period\":902,"
                + "\"costobject\":500,\"billstatus\":\"A\"}]", "operate sca_absorbadjust submit 1502", "records sca_absorbadjust billstatus");
        assertTrue(out.contains("单据AB3明细分录未填写，请填写 (record 1502)"), out);
        assertTrue(out.contains("id=1502, billstatus=A"), out);
    }
}
