/*
 * Checks the unabsorbed difference report against one cost object. That cost object has a total
 * produced of 100 and two audited January unabsorbed difference bills, of type 4 (30) and type 3
 * (5). Each test reuses a shared data script and appends its report line last. The second test
 * shows that leaving out the currency stops the query with a tip.
 */
package kd.macc.sca.report.difftransfer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class UnAbsorbDiffRptQueryPluginTest {
    private static final String[] DATA = {
            "load bos_org [{\"id\": 100, \"number\": \"O1\", \"name\": \"Org one\"}]",
            "load bd_currency [{\"id\": 1, \"number\": \"CNY\", \"name\": \"Yuan\"}]",
            "load cal_bd_costaccount [{\"id\": 10, \"number\": \"CA1\", \"name\": \"Book\", \"calorg\": 100}]",
            "load bd_period [{\"id\": 202401, \"number\": \"2024-01\", \"name\": \"Jan\", \"begindate\": \"2024-01-01\", \"enddate\": \"2024-01-31\"}]",
            "load bos_costcenter [{\"id\": 30, \"number\": \"CC1\", \"name\": \"Center\", \"accountorg\": 100}]",
            "load bd_material [{\"id\": 40, \"number\": \"M1\", \"name\": \"Steel\", \"masterid\": 40}]",
            "load cad_costobject [{\"id\": 50, \"number\": \"CO1\", \"name\": \"Steel object\", \"org\": 100, \"costcenter\": 30, \"material\": 40}]",
            "load sca_unabsorbdiff [{\"billstatus\": \"C\", \"org\": 100, \"costaccount\": 10, \"period\": 202401, \"costcenter\": 30, \"costobject\": 50,"
                    + " \"difftype\": \"4\", \"entryentity\": [{\"amount\": 30}]}, {\"billstatus\": \"C\", \"org\": 100, \"costaccount\": 10, \"period\": 202401,"
                    + " \"costcenter\": 30, \"costobject\": 50, \"difftype\": \"3\", \"entryentity\": [{\"amount\": 5}]}]",
            "load sca_totalmfgfee [{\"billstatus\": \"C\", \"org\": 100, \"costaccount\": 10, \"period\": 202401, \"costcenter\": 30, \"costobject\": 50,"
                    + " \"entryentity\": [{\"totalproduce\": 100}]}]" };

    private static String run(String line) {
        // Copying into a new array one slot longer leaves DATA unchanged for the other test and
        // puts the query after every load line.
        String[] all = java.util.Arrays.copyOf(DATA, DATA.length + 1);
        all[DATA.length] = line;
        return Runner.runFresh(all);
    }

    @Test
    void absorbedAmountIsTotalLessUnabsorbed() {
        String out = run("report sca_unabsorbdiffrpt {\"org\": [\"O1\"], \"costaccount\": [\"CA1\"], \"currency\": \"CNY\", \"beginperiod\": \"2024-01\", \"endperiod\": \"2024-01\"}");
        // Absorbed is the total less the type 4 amount, 100 - 30 = 70. The type 3 amount of 5
        // shows as an update, added on the absorbed side and subtracted on the unabsorbed side.
        assertTrue(out.contains("entrycostobject=CO1 Steel object") && out.contains("totalproduce=100, absorbamount=70, absorbupdate=5, unabsorbamount=30, unabsorbupdate=-5"), out);
        // The cost center column also carries a subtotal row.
        assertTrue(out.contains("costcenternum=小计"), out);
    }

    @Test
    void queryWithoutCurrencyIsRefused() {
        String out = run("report sca_unabsorbdiffrpt {\"org\": [\"O1\"], \"costaccount\": [\"CA1\"], \"beginperiod\": \"2024-01\", \"endperiod\": \"2024-01\"}");
        assertTrue(out.contains("[tip] 有内容未按要求填写。") && out.contains("[query refused]"), out);
    }
}
