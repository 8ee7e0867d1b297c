/*
 * Checks the resource absorption list in one sca accounting org. Records are sorted by creation
 * time with the newest first, and an opened record shows the production org of its cost object.
 * The second test puts two factories under the org and divides the book by production org, then
 * checks that the list follows the chosen factory.
 */
package kd.macc.sca.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class ResourceAbsorbListPluginTest {
    @Test
    void recordsAreListedNewestFirstAndARecordShowsItsCostObjectsFactory() {
        // Record 2 has the later createtime, so it is row 0 and openrow 1 opens record 1. Its cost
        // object 70 points to MF1 (id 110).
        String out = Runner.runFresh(
                "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org 1\",\"dutyentry\":[{\"duty\":\"10\"}]},{\"id\":110,\"number\":\"MF1\",\"name\":\"Factory 1\"}]",
                "load cal_bd_costaccount [{\"id\":20,\"number\":\"CA1\",\"name\":\"Book\",\"calorg\":100}]",
                "load sca_startstdcost [{\"id\":31,\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":20,\"isenabled\":true}]}]",
                "load cad_costobject [{\"id\":70,\"number\":\"CO1\",\"name\":\"Order 1\",\"org\":100,\"manuorg\":110}]",
                "load sca_resourceabsorb [{\"id\":1,\"org\":100,\"costaccount\":20,\"costobject\":70,\"createtime\":\"2024-01-05\"},"
                        + "{\"id\":2,\"org\":100,\"costaccount\":20,\"costobject\":70,\"createtime\":\"2024-01-20\"}]",
                "org 100",
                "app sca",
                "list sca_resourceabsorb",
                "openrow 1");
        assertTrue(out.contains("[0] id=2 createtime=2024-01-20") && out.contains("[1] id=1 createtime=2024-01-05"), out);
        assertTrue(out.contains("manuorg = MF1 Factory 1 {id=110}"), out);
    }

    @Test
    void aMultiFactoryOrgListsTheRecordsOfTheChosenFactory() {
        // Factories 110 and 111 both have duty 04 and sit under org 100 in view 04. The book's
        // dividebasis is manuorg, and each record's cost object belongs to a different factory, so
        // each factory choice leaves exactly one row.
        String out = Runner.runFresh(
                "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org 1\",\"dutyentry\":[{\"duty\":\"10\"}]},"
                        + "{\"id\":110,\"number\":\"MF1\",\"name\":\"Factory 1\",\"dutyentry\":[{\"duty\":\"04\"}]},"
                        + "{\"id\":111,\"number\":\"MF2\",\"name\":\"Factory 2\",\"dutyentry\":[{\"duty\":\"04\"}]}]",
                "load bos_org_structure [{\"view\":\"04\",\"org\":110,\"parent\":100},{\"view\":\"04\",\"org\":111,\"parent\":100}]",
                "load cal_bd_costaccount [{\"id\":20,\"number\":\"CA1\",\"name\":\"Book\",\"calorg\":100,\"dividebasis\":\"manuorg\",\"enable\":true}]",
                "load sca_startstdcost [{\"id\":31,\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":20,\"isenabled\":true}]}]",
                "load cad_costobject [{\"id\":70,\"number\":\"CO1\",\"name\":\"Order 1\",\"org\":100,\"manuorg\":110},"
                        + "{\"id\":71,\"number\":\"CO2\",\"name\":\"Order 2\",\"org\":100,\"manuorg\":111}]",
                "load sca_resourceabsorb [{\"id\":1,\"org\":100,\"costaccount\":20,\"costobject\":70,\"createtime\":\"2024-01-05\"},"
                        + "{\"id\":2,\"org\":100,\"costaccount\":20,\"costobject\":71,\"createtime\":\"2024-01-20\"}]",
                "org 100",
                "app sca",
                "list sca_resourceabsorb",
                "filter costobject.manuorg.number MF2");
        // the works filter starts on the first factory, then the user picks the second
        assertTrue(out.contains("[list] sca_resourceabsorb: 1 row(s)\n  [0] id=1 createtime=2024-01-05 costobject.name=Order 1"), out);
        // After filtering on MF2, only record 2 remains, because its cost object 71 is in factory
        // 111.
        assertTrue(out.contains("[list] sca_resourceabsorb: 1 row(s)\n  [0] id=2 createtime=2024-01-20 costobject.name=Order 2"), out);
    }
}
