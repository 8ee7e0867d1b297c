/*
 * Drives the app home page through scripted runner commands and checks the defaults it picks for
 * org and cost account, as well as the material-allocation card it embeds. A shared data set and a
 * run helper open the home page for a given org. Each test then appends its own commands and
 * asserts on the printed transcript.
 */
package kd.macc.sca.formplugin.card;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.RunnerScripts;

class AppHomePluginTest {
    /**
     * Org 100 has duty 10 and a main cost account CA1 with standard cost started and initialised.
     * Org 200 has no duty entry and no account, so it is the case where nothing can default. Both
     * bills of org 100 are unallocated, but only MA001 is on cost center CC1.
     */
    static final String[] DATA = {
            "load bos_org [{\"id\": 100, \"number\": \"O1\", \"name\": \"Org one\", \"dutyentry\": [{\"duty\": \"10\"}]}, {\"id\": 200, \"number\": \"O2\", \"name\": \"Org two\"}]",
            "load cal_bd_costaccount [{\"id\": 10, \"number\": \"CA1\", \"name\": \"Book\", \"calorg\": 100, \"ismainaccount\": true}]",
            "load bos_costcenter [{\"id\": 30, \"number\": \"CC1\", \"name\": \"Center\", \"accountorg\": 100}]",
            "load sca_startstdcost [{\"id\": 1, \"org\": 100, \"appnum\": \"sca\", \"entryentity\": [{\"costaccount\": 10, \"isenabled\": true, \"isinit\": true}]}]",
            "load sca_matalloc [{\"id\": 600, \"billno\": \"MA001\", \"org\": 100, \"costaccount\": 10, \"costcenter\": 30, \"allocstatus\": \"0\", \"appnum\": \"sca\"},"
                    + " {\"id\": 601, \"billno\": \"MA002\", \"org\": 100, \"costaccount\": 10, \"allocstatus\": \"0\", \"appnum\": \"sca\"}]",
            "app sca",
            "open bos_appmain" };

    /**
     * The org switch and the home-page embed are appended after DATA, so the caller's lines always
     * start with the home page open for that org. GardHomePluginTest reuses this helper.
     */
    static String run(String org, String... lines) {
        return RunnerScripts.runFresh(RunnerScripts.join(DATA, "org " + org, "embed sca_apphome"), lines);
    }

    @Test
    void homePageDefaultsOrgAndCostAccountAndACostCenterRefreshesTheCards() {
        String out = run("100", "embed sca_matalloccard", "page sca_apphome", "set costcenter CC1", "page sca_matalloccard", "controls");
        assertTrue(out.contains("org = O1 Org one {id=100}") && out.contains("costaccount = CA1 Book {id=10}"), out);
        // Only the text after the cost center is set is checked, which proves the grid refresh and
        // the reopened card come from that change and not from the first load.
        String refreshed = out.substring(out.indexOf("> set costcenter CC1"));
        assertTrue(refreshed.contains("[client] gridcontainerap.trigger[{}]") && refreshed.contains("[opened] sca_matalloccard"), out);
        // With CC1 chosen only MA001 matches, so the unallocated count falls from 2 to 1.
        assertTrue(refreshed.contains("unallocnum (Label) {\"text\":\"1\"}"), out);
    }

    @Test
    void withoutAnAccountingOrgNothingDefaultsAndTheCostAccountPickerAsksForTheOrg() {
        String out = run("200", "print", "embed sca_matalloccard", "controls", "page sca_apphome", "f7 costaccount");
        // Org 200 has no accounting duty, so neither org nor cost account is filled in.
        assertTrue(out.contains("org = null") && out.contains("costaccount = null"), out);
        // Without an org the card counts no bills.
        assertTrue(out.contains("unallocnum (Label) {\"text\":\"0\"}"), out);
        assertTrue(out.contains("[tip] 先确认核算组织后再选择成本账簿。") && out.contains("[lookup cancelled] costaccount"), out);
    }
}
