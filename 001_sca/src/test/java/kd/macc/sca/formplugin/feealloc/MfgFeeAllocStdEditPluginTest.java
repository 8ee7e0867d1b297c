/*
 * Tests the manufacturing overhead allocation standard bill (sca_mfgfeeallocstdnew). Org 100, cost
 * center 200 and cost account 10 are not loaded in the first two scripts and come with
 * MaintenanceData.run. One test submits a standard and then opens a fresh bill. One opens a bill
 * with a cost center and production org passed in. One tries to create a new bill from the list
 * without an org.
 */
package kd.macc.sca.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;
import kd.macc.sca.formplugin.MaintenanceData;

class MfgFeeAllocStdEditPluginTest {
    @Test
    void aSubmittedStandardTakesItsCostCenterOutOfTheNextPicker() {
        // A bill with allocation type C and cost center 200 is saved and submitted. A fresh bill
        // for org 100 then opens the cost center lookup.
        String out = MaintenanceData.run(
                "load sca_startstdcost [{\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":10,\"isenabled\":true,\"isinit\":true}]}]",
                "load er_expenseitemedit [{\"id\":600,\"number\":\"E1\",\"name\":\"Power\",\"isleaf\":true}]",
                "load cad_costdriver [{\"id\":700,\"number\":\"D1\",\"name\":\"Hours\",\"allocclass\":\"COSTCENTER\",\"appnum\":\"sca\"}]",
                "app sca",
                "list sca_mfgfeeallocstdnew",
                "op new",
                "set org 100",
                "set allocmold C",
                "set costcenter 200",
                "setrow entryentity 0 expenseitem 600",
                "setrow entryentity 0 costdriver 700",
                "op save",
                "op submit",
                "open sca_mfgfeeallocstdnew",
                "set org 100",
                "f7 costcenter");
        assertTrue(out.contains("allocmold = C"), out);
        assertTrue(out.contains("[operation] submit succeeded"), out);
        // The submitted standard's cost center 200 is excluded by id, and the rest are kept to
        // accountorg 100.
        assertTrue(out.contains("[lookup] bos_costcenter for costcenter filters [id not in (200), accountorg = 100]"), out);
    }

    @Test
    void aBillOpenedForACostCenterKeepsItAndItsLookupFollowsTheAllocationTypeChosenLater() {
        // The open passes costcenter 200 and manuorg 102 as parameters, and allocmold B is chosen
        // only after print.
        String out = MaintenanceData.run(
                "load bos_org [{\"id\":102,\"number\":\"P1\",\"name\":\"Plant\"}]",
                "app sca",
                "open sca_mfgfeeallocstdnew {\"costcenter\":\"200\",\"manuorg\":\"102\"}",
                "print",
                "set allocmold B",
                "f7 costcenter");
        // setting the passed production org does not clear the passed cost center
        String shown = out.substring(out.indexOf("> print"), out.indexOf("> set allocmold"));
        assertTrue(shown.contains("costcenter = CC1 Shop {id=200}") && shown.contains("manuorg = P1 Plant {id=102}"), out);
        // assist production allocation offers the cost centers of the assist production duty
        assertTrue(out.contains("[lookup] bos_costcenter for costcenter filters [accountorg > 0, orgduty = 5]"), out);
    }

    @Test
    void newFromTheListNeedsAnOrg() {
        // Runs without MaintenanceData and without an org command, so op new has no accounting
        // org.
        String out = Runner.runFresh("load bos_org [{\"id\":100,\"number\":\"O1\",\"name\":\"Org1\"}]", "app sca",
                "list sca_mfgfeeallocstdnew", "op new");
        assertTrue(out.contains("[tip] 请先选择核算组织。"), out);
    }
}
