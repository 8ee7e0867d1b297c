/*
 * Covers the resource-use bill editor. A new bill is made from the list, its rows are filled by
 * cost object, and it is saved. Search-up is then tried on that manual bill and on an imported
 * one, and in a second test on an imported bill that has no source bill type. Each test seeds its
 * own fresh database and reads the transcript.
 */
package kd.macc.sca.formplugin.allocstd;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class ResourceUseBillEditPluginTest {
    @Test
    void manualBillRowsTakeTheirCostObjectsMaterialAndDefaultHourUnitAndAnImportedOneTracesUpToItsReport() {
        // Bill 951 counts as imported (source SYS) from process report 42 of bill type 32, whose
        // form is sfc_processreportbill. In the new bill, the first f7 on costobject comes before
        // a cost center is set and is refused.
        String out = Runner.runFresh(
                "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org 1\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
                "load bos_costcenter [{\"id\":500,\"number\":\"CC1\",\"name\":\"Workshop 1\",\"accountorg\":100,\"orgduty\":4}]",
                "load bd_material [{\"id\":601,\"number\":\"P1\",\"name\":\"Product\"},{\"id\":602,\"number\":\"P2\",\"name\":\"Part\"}]",
                "load bd_matversion [{\"id\":77,\"number\":\"V1\",\"name\":\"Version 1\"}]",
                "load cad_costobject [{\"id\":800,\"number\":\"MO1-1\",\"name\":\"Product\",\"org\":100,\"costcenter\":500,\"material\":601,\"bomversion\":77,"
                        + "\"srcbillnumber\":\"MO1\",\"srcbillrow\":1,\"sotype\":\"PB\",\"producttype\":\"C\",\"bizstatus\":\"A\",\"billstatus\":\"C\"},"
                        + "{\"id\":801,\"number\":\"MO2-1\",\"org\":100,\"costcenter\":500,\"material\":602,\"producttype\":\"C\",\"billstatus\":\"C\"}]",
                "load mpdm_resource [{\"id\":900,\"number\":\"RES1\",\"name\":\"Lathe\"}]",
                "load bos_billtype [{\"id\":32,\"number\":\"PR\",\"name\":\"Process report\",\"billformid\":\"sfc_processreportbill\"}]",
                "load sfc_processreportbill [{\"id\":42,\"billno\":\"PR1\",\"billstatus\":\"C\",\"org\":100}]",
                "load sca_resourceuse [{\"id\":951,\"billno\":\"RU-01\",\"appnum\":\"sca\",\"org\":100,\"costcenter\":500,\"source\":\"SYS\",\"srcbillid\":42,\"srcbilltype\":32}]",
                "org 100", "app sca", "list sca_resourceuse", "item tblnew new", "f7 costobject 0", "set costcenter CC1", "set resource RES1",
                "set bizdate 2024-01-15", "setrow entryentity 0 costobject MO1-1", "setrow entryentity 0 facthour 7.5", "addrow entryentity",
                "setrow entryentity 1 costobject MO2-1", "setrow entryentity 1 facthour 2", "op save", "op searchup",
                "edit sca_resourceuse 951", "op searchup",
                "records sca_resourceuse billno,org.number,entryentity.material.number,entryentity.srcbillnumber,entryentity.workhour.name,entryentity.facthour");
        assertTrue(out.contains("[tip] 先确认成本中心后再选择成本核算对象。\n[lookup cancelled] costobject"), out);
        // Picking MO1-1 copies its BOM version 77 into the row.
        assertTrue(out.contains("entryentity[0].version = V1 Version 1 {id=77}"), out);
        // Row 0 takes material P1 and source bill number MO1 from cost object 800, and its unit
        // defaults to Hour. The bill number comes out as RESOURCEUSE000001.
        assertTrue(out.contains("billno=RESOURCEUSE000001, org.number=ORG1, entryentity.material.number=P1, entryentity.srcbillnumber=MO1, "
                + "entryentity.workhour.name=Hour, entryentity.facthour=7.5"), out);
        // Cost object 801 has no source bill, so row 1's srcbillnumber is empty while its material
        // and unit still fill in.
        assertTrue(out.contains("billno=RESOURCEUSE000001, org.number=ORG1, entryentity.material.number=P2, entryentity.srcbillnumber=, "
                + "entryentity.workhour.name=Hour, entryentity.facthour=2"), out);
        // Search-up on the new manual bill is refused with a tip. On bill 951 it opens the process
        // report.
        assertTrue(out.contains("[tip] 该单据不是从内部系统引入，不能上查。") && out.contains("[opened] sfc_processreportbill (bill"), out);
    }

    @Test
    void searchUpWithoutASourceBillTypeFindsTheProcessReport() {
        // Bill 951 here names only the source bill id 42, with no srcbilltype, and search-up must
        // still reach the process report form.
        String out = Runner.runFresh(
                "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org 1\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
                "load sfc_processreportbill [{\"id\":42,\"billno\":\"PR1\",\"billstatus\":\"C\",\"org\":100}]",
                "load sca_resourceuse [{\"id\":951,\"billno\":\"RU-01\",\"appnum\":\"sca\",\"org\":100,\"source\":\"SYS\",\"srcbillid\":42}]",
                "org 100", "app sca", "edit sca_resourceuse 951", "op searchup");
        assertTrue(out.contains("[opened] sfc_processreportbill (bill"), out);
    }
}
