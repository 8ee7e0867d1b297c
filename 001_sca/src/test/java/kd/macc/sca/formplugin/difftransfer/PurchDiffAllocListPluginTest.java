/*
 * Checks that the purchase difference allocation list is filtered by the current org, the cost
 * account and business type 00.
 */
package kd.macc.sca.formplugin.difftransfer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class PurchDiffAllocListPluginTest {
    @Test
    void onlyPurchasedDifferenceAllocationsOfTheOrgAndBookAreListed() {
        // PA-2 differs only in business type 01, and PA-3 has no org or cost account, so of the
        // three bills just PA-1 should appear.
        String out = Runner.runFresh(
                "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org 1\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
                "load cal_bd_costaccount [{\"id\":20,\"number\":\"CA1\",\"name\":\"Book\",\"calorg\":100}]",
                "load sca_startstdcost [{\"id\":31,\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":20,\"isenabled\":true}]}]",
                "load sca_purchdiffalloc [{\"id\":1,\"billno\":\"PA-1\",\"biztype\":\"00\",\"org\":100,\"costaccount\":20},"
                        + "{\"id\":2,\"billno\":\"PA-2\",\"biztype\":\"01\",\"org\":100,\"costaccount\":20},{\"id\":3,\"billno\":\"PA-3\",\"biztype\":\"00\"}]",
                "org 100",
                "app sca",
                "list sca_purchdiffalloc");
        // The single row and its number pin the filter to PA-1.
        assertTrue(out.contains("[list] sca_purchdiffalloc: 1 row(s)") && out.contains("billno=PA-1"), out);
    }
}
