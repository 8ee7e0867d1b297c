/*
 * Checks the two manufacturing fee allocation reports: one reads fee allocation bills per
 * beneficiary entry, and the other reads allocations to cost objects. The data holds an allocated
 * bill MF001 with entries of 40 and 60, and a bill MF002 with allocation status 0 and an amount of
 * 99. It also holds a cost object allocation CO001 of 25, all in January.
 */
package kd.macc.sca.report.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.RunnerScripts;

class MfgFeeAllocRptQueryPluginTest {
    private static final String[] DATA = {
            "load bos_org [{\"id\": 100, \"number\": \"O1\", \"name\": \"Org one\"}]",
            "load bd_currency [{\"id\": 1, \"number\": \"CNY\", \"name\": \"Yuan\"}]",
            "load cal_bd_costaccount [{\"id\": 10, \"number\": \"CA1\", \"name\": \"Book\", \"calorg\": 100}]",
            "load bd_period [{\"id\": 202401, \"number\": \"2024-01\", \"name\": \"Jan\", \"begindate\": \"2024-01-01\"}]",
            "load bos_costcenter [{\"id\": 30, \"number\": \"CC1\", \"name\": \"Center\", \"accountorg\": 100}]",
            "load sca_mfgfeealloc [{\"id\": 700, \"billno\": \"MF001\", \"org\": 100, \"costaccount\": 10, \"currency\": 1, \"period\": 202401, \"allocstatus\": \"1\","
                    + " \"entryentity\": [{\"allocamt\": 40, \"benefcostcenter\": 30}, {\"allocamt\": 60, \"benefcostcenter\": 30}]},"
                    + " {\"id\": 701, \"billno\": \"MF002\", \"org\": 100, \"costaccount\": 10, \"currency\": 1, \"period\": 202401, \"allocstatus\": \"0\","
                    + " \"entryentity\": [{\"allocamt\": 99}]}]",
            "load sca_mfgfeeallocco [{\"id\": 800, \"billno\": \"CO001\", \"org\": 100, \"costaccount\": 10, \"currency\": 1, \"period\": 202401,"
                    + " \"benefcostcenter\": 30, \"allocstatus\": \"2\", \"entryentity\": [{\"allocamt\": 25, \"allocvalue\": 5}]}]" };
    /**
     * FILTER leaves its JSON object open, so each test either appends an end period and the
     * closing brace or closes it straight away to leave the end period out.
     */
    private static final String FILTER = "{\"org\": \"O1\", \"costaccount\": \"CA1\", \"currency\": \"CNY\", \"beginperiod\": \"2024-01\"";

    private static String run(String... lines) {
        return RunnerScripts.runFresh(DATA, lines);
    }

    @Test
    void allocatedBillsGiveOneRowPerBeneficiaryEntry() {
        String out = run("report sca_mfgfeeallocrpt " + FILTER + ", \"endperiod\": \"2024-01\"}");
        assertTrue(out.contains("[report] sca_mfgfeeallocrpt: 2 rows"), out);
        // MF002, whose allocation status is 0, yields no row, so the two rows are the 40 and 60
        // entries of MF001.
        assertTrue(out.contains("allocamt=40") && out.contains("allocamt=60") && !out.contains("allocbillno=MF002"), out);
    }

    @Test
    void costObjectReportReadsTheAllocationToCostObjects() {
        String out = run("report sca_mfgfeeallocorpt " + FILTER + ", \"endperiod\": \"2024-01\"}");
        assertTrue(out.contains("[report] sca_mfgfeeallocorpt: 1 row") && out.contains("allocbillno=CO001") && out.contains("allocamt=25"), out);
    }

    @Test
    void queryWithoutEndPeriodIsRefused() {
        // Closing the filter at once drops the end period, and the runner prints a tip and a
        // refusal instead of a report.
        String out = run("report sca_mfgfeeallocrpt " + FILTER + "}");
        assertTrue(out.contains("[tip] 有内容未按要求填写。") && out.contains("[query refused]"), out);
    }
}
