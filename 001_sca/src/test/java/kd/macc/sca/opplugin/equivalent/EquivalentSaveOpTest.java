/*
 * Saves two sca_equivalent bills together. The complete bill is numbered and has its rows filled
 * in. The bill missing a period is refused.
 */
package kd.macc.sca.opplugin.equivalent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.opplugin.OpTestData;

class EquivalentSaveOpTest {
    @Test
    void saveNumbersTheBillAndFillsMaterialAndElement() {
        // The elementdetail row links subelement 71 to element 70, so save can fill the element of
        // a detail row that names only the subelement. Bill 1301 names no period, and that alone
        // makes it incomplete.
        String out = OpTestData.run(
                "load sca_startstdcost [{\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":600,\"isenabled\":true,\"isinit\":true}]}]",
                "load cad_element [{\"id\":70,\"number\":\"E1\",\"name\":\"Direct material\"}]",
                "load cad_subelement [{\"id\":71,\"number\":\"S1\",\"name\":\"Raw material\",\"type\":\"001\"}]",
                "load cad_elementdetail [{\"id\":72,\"element\":70,\"subelement\":71}]",
                "load sca_equivalent [{\"id\":1300,\"org\":100,\"costaccount\":600,\"period\":902,\"entryentity\":[{\"costcenter\":200,\"costobject\":500,"
                        + "\"totalvalen\":0.5,\"entryentitydetail\":[{\"subelement\":71,\"detailvalen\":0.4}]}]},"
                        + "{\"id\":1301,\"org\":100,\"costaccount\":600,\"entryentity\":[{\"costcenter\":200,\"costobject\":500}]}]",
                "operate sca_equivalent save 1300,1301",
                "records sca_equivalent billno,entryentity.material.number,entryentity.entryentitydetail.element.number");
        // Besides the generated number, save fills the entry's material M1 from the cost center
        // and cost object rows, and the detail's element E1 from subelement 71.
        assertTrue(out.contains("id=1300, billno=EQUIVALENT000001, entryentity.material.number=M1, entryentity.entryentitydetail.element.number=E1"), out);
        assertTrue(out.contains("核算组织 或 成本账簿 或 期间 未填写，请检查。 (record 1301)"), out);
    }
}
