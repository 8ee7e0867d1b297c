/*
 * Checks the counting cards of the home page. Each card shows how many bills match its status
 * filter, and clicking its label opens a list of exactly those bills. Every test starts from the
 * org-100 home session of AppHomePluginTest.run and loads the extra bills its cards need.
 */
package kd.macc.sca.formplugin.card;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GardHomePluginTest {
    @Test
    void materialCardCountsUnallocatedBillsAndOpensTheirList() {
        // No cost center is chosen here, so both unallocated bills of org 100, MA001 and MA002,
        // are counted.
        String out = AppHomePluginTest.run("100", "embed sca_matalloccard", "controls", "click unallocnum");
        assertTrue(out.contains("unallocnum (Label) {\"text\":\"2\"}"), out);
        // The opened list names the card plugin as its source parameter and shows the same two
        // bills the label counted.
        assertTrue(out.contains("[opened] bos_list of sca_matalloc") && out.contains("\"source\":\"GardHomePlugin\""), out);
        assertTrue(out.contains("[list] sca_matalloc: 2 row(s)") && out.contains("billno=MA001") && out.contains("billno=MA002"), out);
    }

    @Test
    void productionCostObjectAndOverheadCardsCountTheirBillsAndOpenTheirLists() {
        // PO3 belongs to org 200 and so is not counted. Of org 100's bills, only PO1 is unaudited
        // (status A). CO1 is still open both in its planned output and in its cost confirmation,
        // which gives the counts of 1.
        String out = AppHomePluginTest.run("100",
                "load cad_costobject [{\"id\":61,\"number\":\"CO1\",\"name\":\"Order 1\",\"bizstatus\":\"A\"},{\"id\":62,\"number\":\"CO2\",\"name\":\"Order 2\",\"bizstatus\":\"B\"}]",
                "load cad_plannedoutputbill [{\"billno\":\"PO1\",\"billstatus\":\"A\",\"appnum\":\"sca\",\"accountorg\":100,\"costobject\":61},"
                        + "{\"billno\":\"PO2\",\"billstatus\":\"C\",\"appnum\":\"sca\",\"accountorg\":100,\"costobject\":62},"
                        + "{\"billno\":\"PO3\",\"billstatus\":\"A\",\"appnum\":\"sca\",\"accountorg\":200,\"costobject\":61}]",
                "load sca_costconfirm [{\"org\":100,\"costaccount\":10,\"costobject\":61,\"bizstatus\":\"A\"},{\"org\":100,\"costaccount\":10,\"costobject\":62,\"bizstatus\":\"B\"}]",
                "load cad_mfgfeeallocco [{\"billno\":\"FA1\",\"org\":100,\"costaccount\":10,\"allocstatus\":\"0\",\"appnum\":\"sca\"},"
                        + "{\"billno\":\"FA2\",\"org\":100,\"costaccount\":10,\"allocstatus\":\"1\",\"appnum\":\"sca\"},{\"billno\":\"FA3\",\"org\":100,\"costaccount\":10,\"allocstatus\":\"2\",\"appnum\":\"sca\"}]",
                "embed sca_putintoprodcard", "controls", "click unauditnum", "page sca_apphome",
                "embed sca_costobjectcard", "controls", "click accountnum", "page sca_apphome",
                "embed sca_mfgfeealloccard", "controls", "click unfeeconfirmnum");
        // unaudited planned output of the org: PO1; cost objects still open: CO1 (its planned output and its confirmation)
        assertTrue(out.contains("unauditnum (Label) {\"text\":\"1\"}") && out.contains("unaccountnum (Label) {\"text\":\"1\"}")
                && out.contains("accountnum (Label) {\"text\":\"1\"}"), out);
        // FA1, with allocstatus 0, is the one unallocated fee bill. The confirm count of 2 matches
        // the allocstatus values 0 and 1 that the opened list filters on, so FA3 with status 2 is
        // left out.
        assertTrue(out.contains("unfeeallocnum (Label) {\"text\":\"1\"}") && out.contains("unfeeconfirmnum (Label) {\"text\":\"2\"}"), out);
        // The allocstatus filter checked here is the one the fee-allocation list is opened with.
        assertTrue(out.contains("[opened] bos_list of cad_plannedoutputbill (list") && out.contains("[opened] bos_list of cad_mfgfeeallocco (list")
                && out.contains("\"allocstatus\":[\"0\",\"1\"]"), out);
        // the cost-confirmation list applies the card's filter
        assertTrue(out.contains("[list] sca_costconfirm: 1 row(s)") && out.contains("bizstatus=A costaccount.name=Book"), out);
    }

    @Test
    void aBillDatedTheFirstOfThisMonthCountsAsNewThisMonth() {
        // A bill dated the first of the current month sits on the edge of the month range. A count
        // of 1 shows that the first day is included rather than skipped.
        String first = java.time.LocalDate.now().withDayOfMonth(1).toString();
        String out = AppHomePluginTest.run("100",
                "load cad_plannedoutputbill [{\"billno\":\"PO1\",\"billstatus\":\"C\",\"appnum\":\"sca\",\"accountorg\":100,\"bizdate\":\"" + first + "\"}]",
                "embed sca_putintoprodcard", "controls");
        assertTrue(out.contains("monthnewnum (Label) {\"text\":\"1\"}"), out);
    }
}
