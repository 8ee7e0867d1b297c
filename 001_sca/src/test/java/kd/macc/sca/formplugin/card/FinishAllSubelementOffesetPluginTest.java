/*
 * Checks the completion-deviation card. The card sorts today's cost-object calculation results by
 * how far the total amount strays from the standard amount, draws pie charts, and saves a user's
 * own deviation bounds. The data is built from the current date on each run, so the rows always
 * land on today and yesterday relative to the card.
 */
package kd.macc.sca.formplugin.card;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import kd.macc.sca.RunnerScripts;

class FinishAllSubelementOffesetPluginTest {
    /**
     * Builds one calculation-result row with a fixed standard amount of 100, so the rate is (total
     * − 100) / 100. For example, a total of 110 gives 0.10.
     */
    private static String result(int id, int costObject, LocalDate day, int total) {
        return "{\"id\": " + id + ", \"org\": 100, \"costaccount\": 10, \"costobject\": " + costObject + ", \"bizdate\": \"" + day
                + "\", \"entryentity\": [{\"caltype\": \"3\", \"datatype\": \"2\", \"totalamount\": " + total + ", \"stdamount\": 100}]}";
    }

    private static String run(String... lines) {
        // Taking the date from the clock keeps the rows dated today whenever the test runs.
        LocalDate today = LocalDate.now();
        String[] data = {
                "load bos_user [{\"id\": 1, \"number\": \"admin\", \"name\": \"Admin\"}]",
                "load bos_org [{\"id\": 100, \"number\": \"O1\", \"name\": \"Org one\", \"dutyentry\": [{\"duty\": \"10\"}]}]",
                "load cal_bd_costaccount [{\"id\": 10, \"number\": \"CA1\", \"name\": \"Book\", \"calorg\": 100}]",
                "load sca_startstdcost [{\"id\": 1, \"org\": 100, \"appnum\": \"sca\", \"entryentity\": [{\"costaccount\": 10, \"isenabled\": true}]}]",
                "load cad_costobject [{\"id\": 501, \"number\": \"CO1\", \"name\": \"Obj1\"}, {\"id\": 502, \"number\": \"CO2\", \"name\": \"Obj2\"}, {\"id\": 503, \"number\": \"CO3\", \"name\": \"Obj3\"}]",
                // today: rates 0.10 (severe), 0.04 (mild), 0.01 (none); yesterday: 0.50 (severe)
                "load sca_calcresult [" + result(1, 501, today, 110) + ", " + result(2, 502, today, 104) + ", " + result(3, 503, today, 101) + ", "
                        + result(4, 503, today.minusDays(1), 150) + "]",
                "org 100", "app sca", "open bos_appmain", "embed sca_apphome", "embed sca_finishalloffsetcard" };
        return RunnerScripts.runFresh(data, lines);
    }

    @Test
    void cardSortsTodaysCostObjectsByDeviationAndSavesTheUsersBounds() {
        String out = run("controls", "set datetype 1", "click setting", "set leftoffset -0.1", "set rightoffset 0.1", "click save",
                "records sca_userfinishoffset user,difftype,leftoffset,rightoffset,offsetrate");
        // The transcript is cut before the date type changes, so the label checks see only the
        // first render for today.
        String today = out.substring(0, out.indexOf("> set datetype 1"));
        // Yesterday's 0.50 row is left out of today's view, leaving three objects with one in each
        // class. One of three is 33.33%, which shows on each label.
        assertTrue(today.contains("labelap (Label) {\"text\":\"1（33.33%）\"}") && today.contains("labelap1 (Label) {\"text\":\"1（33.33%）\"}")
                && today.contains("labelap2 (Label) {\"text\":\"1（33.33%）\"}"), out);
        // The two chart lines must be printed one right after the other, the severe chart first.
        assertTrue(out.contains("[chart] piechartap [ [严重偏差=1 #FB2323]]\n[chart] piechartap1 [ [轻度偏差=0 #FF991C]]"), out);
        // Saving writes one row for user 1 with difftype 2 and the entered bounds −0.1 and 0.1.
        // The stored offsetrate is checked as 0.06.
        assertTrue(out.contains("[success] 设置成功。") && out.contains("user=1, difftype=2, leftoffset=-0.1, rightoffset=0.1, offsetrate=0.06"), out);
    }

    @Test
    void leftBoundAboveZeroIsRefused() {
        String out = run("click setting", "set leftoffset 0.5", "click save", "records sca_userfinishoffset");
        // A left bound of 0.5 lies outside the allowed range of −1 to 0, so the save is refused
        // and no row is written.
        assertTrue(out.contains("[error] 差异率偏差范围左输入值区间为【-1,0】") && out.contains("[records] sca_userfinishoffset: 0"), out);
    }
}
