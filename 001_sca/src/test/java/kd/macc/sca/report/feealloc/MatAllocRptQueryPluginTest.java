/*
 * Checks the material allocation report on one allocation bill, MA001, whose matcollect field
 * points at entry 501 of collection bill MC001. The first test queries January, then follows the
 * hyperlink on the bill number of row 0 and expects the allocation bill to open read-only by its
 * id 600. The second test shows that a query without a cost account is refused with a tip.
 */
package kd.macc.sca.report.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.RunnerScripts;

class MatAllocRptQueryPluginTest {
    private static final String[] DATA = {
            "load bos_org [{\"id\": 100, \"number\": \"O1\", \"name\": \"Org one\"}]",
            "load bd_currency [{\"id\": 1, \"number\": \"CNY\", \"name\": \"Yuan\"}]",
            "load cal_bd_costaccount [{\"id\": 10, \"number\": \"CA1\", \"name\": \"Book\", \"calorg\": 100}]",
            "load bd_period [{\"id\": 202401, \"number\": \"2024-01\", \"name\": \"Jan\", \"begindate\": \"2024-01-01\"}]",
            "load bos_costcenter [{\"id\": 30, \"number\": \"CC1\", \"name\": \"Center\", \"accountorg\": 100}]",
            "load sca_matusecollect [{\"id\": 500, \"billno\": \"MC001\", \"org\": 100, \"costcenter\": 30, \"appnum\": \"sca\", \"entryentity\": [{\"id\": 501, \"qty\": 3}]}]",
            "load sca_matalloc [{\"id\": 600, \"billno\": \"MA001\", \"org\": 100, \"costaccount\": 10, \"currency\": 1, \"period\": 202401, \"costcenter\": 30,"
                    + " \"matcollect\": 501, \"appnum\": \"sca\", \"entryentity\": [{\"qty\": 3, \"price\": 2, \"amount\": 6, \"allocvalue\": 1}]}]" };

    private static String run(String... lines) {
        return RunnerScripts.runFresh(DATA, lines);
    }

    @Test
    void allocationRowsCarryTheirCollectionBillAndLinkToTheBill() {
        String out = run("report sca_matallocrpt {\"org\": \"O1\", \"costaccount\": \"CA1\", \"currency\": \"CNY\", \"beginperiod\": \"2024-01\", \"endperiod\": \"2024-01\"}",
                "hyperlink allocbillno 0");
        assertTrue(out.contains("[report] sca_matallocrpt: 1 row"), out);
        // The collection bill number is reached through the entry id 501, not through the
        // collection bill id 500.
        assertTrue(out.contains("allocbillno=MA001") && out.contains("amount=6") && out.contains("matcollectbillno=MC001"), out);
        // The hyperlink opens the bill by its primary key 600 rather than by the bill number shown
        // in the cell.
        assertTrue(out.contains("[show form] sca_matalloc pk 600 status VIEW"), out);
    }

    @Test
    void queryWithoutCostAccountIsRefused() {
        String out = run("report sca_matallocrpt {\"org\": \"O1\", \"currency\": \"CNY\", \"beginperiod\": \"2024-01\", \"endperiod\": \"2024-01\"}");
        assertTrue(out.contains("[tip] 请确认成本账簿后再查询。") && out.contains("[query refused]"), out);
    }
}
