/*
 * Checks that a new half-finished structure bill opened from its list takes over the list's org,
 * cost account and restore dimension, and hides the production-org field.
 */
package kd.macc.sca.formplugin.costreduction;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class CommonSetOrgCostAccountListTest {

    @Test
    void newBillTakesTheListsOrgAndCostAccount() {
        String out = Runner.runFresh(ReductData.with("app sca", "list sca_halfprdstructure", "item tblnew new"));
        // The cost account is passed as the string "200" while the org is numeric. The bill still
        // resolves it to CA1, as the next line checks.
        assertTrue(out.contains("[opened] sca_halfprdstructure (bill, page2, status ADDNEW, app sca) params {\"org\":100,\"costaccount\":\"200\",\"restoredimensioncache\":\"A\"}"), out);
        assertTrue(out.contains("  costaccount = CA1 Account 1 {id=200}"), out);
        assertTrue(out.contains("[visible=false] prdorg"), out);
    }
}
