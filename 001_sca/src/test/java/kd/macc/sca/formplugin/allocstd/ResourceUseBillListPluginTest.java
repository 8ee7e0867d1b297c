package kd.macc.sca.formplugin.allocstd;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.formplugin.WorkshopData;

class ResourceUseBillListPluginTest {
    @Test
    void sysImportCollectsTheProcessReportHoursPerResourceAndOffersTheCollectionReport() {
        String out = WorkshopData.run(
                "load bd_material [{\"id\":601,\"number\":\"P1\",\"name\":\"Product\"}]",
                "load cad_costobjectrule [{\"number\":\"R1\",\"accountorg\":100,\"costcenter\":500,\"sotype\":\"PB\",\"status\":\"C\"}]",
                "load cad_costobject [{\"id\":800,\"number\":\"MO1-1\",\"name\":\"Product\",\"org\":100,\"costcenter\":500,\"material\":601,"
                        + "\"srcbillnumber\":\"MO1\",\"srcbillrow\":1,\"sotype\":\"PB\",\"bizstatus\":\"A\",\"billstatus\":\"C\"}]",
                "load mpdm_resource [{\"id\":900,\"number\":\"RES1\",\"name\":\"Lathe\"}]",
                "load sfc_processreportbill [{\"billno\":\"PR1\",\"billstatus\":\"C\",\"org\":100,\"biztime\":\"2024-01-15\",\"sumentry\":"
                        + "[{\"resource\":900,\"manufacturenun\":\"MO1\",\"manufacturerow\":1,\"hours\":7.5},"
                        + "{\"resource\":900,\"manufacturenun\":\"MO9\",\"manufacturerow\":1,\"hours\":2}]}]",
                "app sca", "list sca_resourceuse", "item sysimport", "answer yes");
        assertTrue(out.contains("costcenter.name=Workshop 1") && out.contains("resource.name=Lathe") && out.contains("costobject.name=Product")
                && out.contains("facthour=7.5") && out.contains("source=SYS"), out);
        assertTrue(out.contains("生成1张单据，1行来源数据未引入") && out.contains("[opened] cad_colreport"), out);
    }
}
