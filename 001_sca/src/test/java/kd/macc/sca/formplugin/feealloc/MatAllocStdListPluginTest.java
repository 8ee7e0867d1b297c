/*
 * Tests the material allocation standard list (sca_matallocstd) by sending command scripts to a
 * runner and checking the text it returns. Most tests put the shared DATA lines first through
 * script(); these load a user, an org, a production cost center and a material, then open the
 * list. NEW_BILL is replayed to create bills whose rows are identical, so the duplicate check and
 * force delete have something to act on. The last test builds its own two orgs instead of using
 * DATA.
 */
package kd.macc.sca.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;
import kd.macc.sca.RunnerScripts;

class MatAllocStdListPluginTest {
    private static final String[] DATA = {
        "load bos_user [{\"id\":1,\"number\":\"U1\",\"name\":\"Tester\"}]",
        "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org one\",\"enable\":true,\"status\":\"C\"}]",
        "load bos_costcenter [{\"id\":200,\"number\":\"CC1\",\"name\":\"Center one\",\"accountorg\":100,\"orgduty\":4,\"enable\":true,\"status\":\"C\"}]",
        "load bd_material [{\"id\":400,\"number\":\"M1\",\"name\":\"Mat one\",\"status\":\"C\",\"enable\":true}]",
        "list sca_matallocstd" };

    /**
     * Joins DATA and the test's own lines into one script, so each script begins with the loaded
     * records and the open list.
     */
    private static String[] script(String... lines) {
        return RunnerScripts.join(DATA, lines);
    }

    /**
     * Creates one bill with a single row for cost center CC1 and material M1 and saves it. The
     * steps are kept in an array so a test can replay them by index.
     */
    private static final String[] NEW_BILL = { "item tblnew new", "addrow allocentry", "setrow allocentry 0 costcenter CC1",
        "setrow allocentry 0 bmaterial M1", "op save" };

    @Test
    void newBillIsSavedAuditedListedAndASecondWithTheSameRowIsRefused() {
        // The first bill is audited and closed, and the list is refreshed. The same row is then
        // entered in a second bill, so its save runs into the first bill's row.
        String out = Runner.runFresh(script(NEW_BILL[0], NEW_BILL[1], NEW_BILL[2], NEW_BILL[3], NEW_BILL[4], "op audit", "close",
                "item tblrefresh refresh", NEW_BILL[0], NEW_BILL[1], NEW_BILL[2], NEW_BILL[3], NEW_BILL[4]));
        // The bill number is read from the listed audited row, not fixed in the test, so the
        // refusal message below is matched against whatever number was assigned.
        Matcher listed = Pattern.compile("billno=(MATALLOCSTD\\d+) appnum=sca billstatus=C").matcher(out);
        assertTrue(listed.find(), out);
        assertTrue(out.contains("保存失败，第1行已经在" + listed.group(1) + "单据中设置分配标准，不允许重复设置。"), out);
    }

    @Test
    void aRowWithoutProductionOrgIsImported() {
        String out = Runner.runFresh(script("import sca_matallocstd [{\"org\":{\"number\":\"ORG1\"},"
                + "\"allocentry\":[{\"costcenter\":{\"number\":\"CC1\"},\"bmaterial\":{\"number\":\"M1\"}}]}]",
                "records sca_matallocstd org,appnum,allocentry.costcenter"));
        // The imported bill gets org 100 and appnum sca, and its row resolves CC1 to id 200,
        // although no production org was given.
        assertTrue(out.contains("org=100, appnum=sca, allocentry.costcenter=200"), out);
    }

    @Test
    void theEffectiveFilterLeavesOutAStandardThatTakesEffectLater() {
        // NOW takes effect in 2000 and LATER in 2999, so "filter billstatus 1" must list only NOW.
        String out = Runner.runFresh(script("load sca_matallocstd [{\"id\":1,\"billno\":\"NOW\",\"org\":100,\"appnum\":\"sca\",\"effectdate\":\"2000-01-01\"},"
                + "{\"id\":2,\"billno\":\"LATER\",\"org\":100,\"appnum\":\"sca\",\"effectdate\":\"2999-01-01\"}]", "filter billstatus 1"));
        // The filter line, followed directly by a one-row header and NOW's row, proves that LATER
        // was left out.
        assertTrue(out.contains("> filter billstatus 1\n[list] sca_matallocstd: 1 row(s)\n  [0] id=1 billno=NOW"), out);
    }

    @Test
    void forceDeleteNeedsAPickedRowAndAConfirmation() {
        // forcedelete is tried first with no row picked. After a refresh and pick 0 it is tried
        // again, and its warning is answered yes.
        String out = Runner.runFresh(script(NEW_BILL[0], NEW_BILL[1], NEW_BILL[2], NEW_BILL[3], NEW_BILL[4], "close",
                "item forcedelete", "item tblrefresh refresh", "pick 0", "item forcedelete", "answer yes"));
        assertTrue(out.contains("[tip] 请选中一行进行操作"), out);
        assertTrue(out.contains("此次删除可能会导致有效期间不连续，是否继续？"), out);
        // endsWith checks that the list shown after the deletion is empty.
        assertTrue(out.endsWith("[list] sca_matallocstd: 0 row(s)\n"), out);
    }

    @Test
    void costCenterLookupOfTheFilterPanelKeepsToTheChosenOrgsProductionCostCenters() {
        // Runs without DATA, so only two orgs with duty 10 exist and org 100 is the current one.
        String out = Runner.runFresh(
                "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org one\",\"dutyentry\":[{\"duty\":\"10\"}]},"
                        + "{\"id\":110,\"number\":\"ORG2\",\"name\":\"Org two\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
                "org 100", "list sca_matallocstd", "f7 costcenter", "filter org ORG2", "f7 costcenter", "filter org null", "f7 costcenter");
        // With the current org 100, the lookup keeps to accountorg 100 and orgduty 4. After ORG2
        // is chosen, the same filter uses 110.
        assertTrue(out.contains("> f7 costcenter\n[lookup] bos_costcenter for costcenter.name filters [(accountorg = 100 AND orgduty = 4)]"), out);
        assertTrue(out.contains("[lookup] bos_costcenter for costcenter.name filters [(accountorg = 110 AND orgduty = 4)]\n> filter org null"), out);
        // a cleared org: the lookup offers the production cost centers of every permitted org
        assertTrue(out.endsWith("[lookup] bos_costcenter for costcenter.name filters [(accountorg in (100,110) AND orgduty = 4)]\n"), out);
    }
}
