/*
 * Runs the cost difference carry-over report through the stub runner and checks its row count and
 * its grand total line. The script loads one org, cost account, cost center and two monthly
 * periods, then two difference bills: January has entries of types 1 and 2, and February has one
 * entry of type 3. The report line queries both periods for types 1 and 3 only, so the type 2
 * entry must stay out of every figure.
 */
package kd.macc.sca.report.difftransfer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class CostDiffCarryOverTypeQueryPluginTest {
    @Test
    void carryOverLinesGetCostCenterPeriodAndGrandTotals() {
        String out = Runner.runFresh(
                "load bos_org [{\"id\": 100, \"number\": \"O1\", \"name\": \"Org one\"}]",
                "load cal_bd_costaccount [{\"id\": 10, \"number\": \"CA1\", \"name\": \"Book\", \"calorg\": 100}]",
                "load bd_periodtype [{\"id\": 3, \"number\": \"PT\", \"name\": \"Months\"}]",
                "load bd_period [{\"id\": 202401, \"number\": \"2024-01\", \"name\": \"Jan\", \"periodtype\": 3, \"begindate\": \"2024-01-01\"},"
                        + " {\"id\": 202402, \"number\": \"2024-02\", \"name\": \"Feb\", \"periodtype\": 3, \"begindate\": \"2024-02-01\"}]",
                "load bos_costcenter [{\"id\": 30, \"number\": \"CC1\", \"name\": \"Center\", \"accountorg\": 100}]",
                "load sca_prodiffbill [{\"id\": 900, \"org\": 100, \"costaccount\": 10, \"period\": 202401, \"costcenter\": 30, \"entryentity\": ["
                        + "{\"difftype\": \"1\", \"entrystartamt\": 10, \"entrycurdiffamt\": 5, \"entrycurcarryamt\": 3, \"entryendamt\": 12},"
                        + " {\"difftype\": \"2\", \"entrystartamt\": 50, \"entrycurdiffamt\": 50, \"entrycurcarryamt\": 50, \"entryendamt\": 50}]},"
                        + " {\"id\": 901, \"org\": 100, \"costaccount\": 10, \"period\": 202402, \"costcenter\": 30, \"entryentity\": ["
                        + "{\"difftype\": \"3\", \"entrystartamt\": 12, \"entrycurdiffamt\": 2, \"entrycurcarryamt\": 4, \"entryendamt\": 10}]}]",
                "report sca_costdiffcarryrpt {\"org\": \"O1\", \"costaccount\": \"CA1\", \"startperiod\": \"2024-01\", \"endperiod\": \"2024-02\", \"difftype\": \"1,3\"}");
        assertTrue(out.contains("[report] sca_costdiffcarryrpt: 7 rows"), out);
        // The grand total adds only the kept entries: begin 10 + 12 = 22, current 5 + 2 = 7,
        // carried 3 + 4 = 7 and end 12 + 10 = 22. Counting the type 2 entry would add 50 to each
        // figure.
        assertTrue(out.contains("periodname=合计, costcenternumber=, costcentername=, sourcebill=, difftypecol=, element=0, subelement=0,"
                + " beginperioddiff=22, curperioddiff=7, curperiodcarryover=7, endperioddiff=22, seqcol=3"), out);
    }
}
