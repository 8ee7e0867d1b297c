/*
 * Opens the calculation report detail form with a JSON param string plus a separate list of
 * cost-center ids, and checks that the header org, both centers and the single error row are
 * filled from them.
 */
package kd.macc.sca.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class CalcRptDetailEditPluginTest {
    @Test
    void detailTakesItsHeaderSeveralCostCentersAndErrorRows() {
        String out = Runner.runFresh("load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org 1\"}]",
                "load bos_costcenter [{\"id\":500,\"number\":\"CC1\",\"name\":\"Shop 1\"},{\"id\":501,\"number\":\"CC2\",\"name\":\"Shop 2\"}]",
                "open sca_calcreportdetail {\"param\":\"{\\\"accountorg\\\":100,\\\"checkname\\\":\\\"Rates\\\",\\\"errmessages\\\":"
                        + "[{\\\"costcenter\\\":500,\\\"checkdetail\\\":\\\"no rate\\\"}]}\",\"costcenter\":[500,501]}");
        assertTrue(out.contains("accountorg = ORG1 Org 1 {id=100}") && out.contains("costcenter = [CC1 Shop 1 {id=500}, CC2 Shop 2 {id=501}]")
                && out.contains("entryentity[0].checkdetail = no rate"), out);
    }
}
