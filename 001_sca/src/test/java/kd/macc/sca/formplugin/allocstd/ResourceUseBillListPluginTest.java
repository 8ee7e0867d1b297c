/*
 * Checks the resource-use list: the system import that turns process-report hours into bills, and
 * the cost center filter when no accounting org is set. The first two tests build on WorkshopData.
 * The third starts from an empty database.
 */
package kd.macc.sca.formplugin.allocstd;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;
import kd.macc.sca.formplugin.WorkshopData;

class ResourceUseBillListPluginTest {
    @Test
    void sysImportCollectsTheProcessReportHoursPerResourceAndOffersTheCollectionReport() {
        // Report PR1 has two summary rows for resource 900. The MO1 row 1 matches cost object 800
        // under rule R1 (sotype PB). The MO9 row matches no cost object.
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
        // The matched 7.5 hours become a bill line for center Workshop 1, resource Lathe and cost
        // object Product, with source SYS.
        assertTrue(out.contains("costcenter.name=Workshop 1") && out.contains("resource.name=Lathe") && out.contains("costobject.name=Product")
                && out.contains("facthour=7.5") && out.contains("source=SYS"), out);
        // The import reports one bill made and one source row not imported, and the yes answer
        // opens the collection report cad_colreport.
        assertTrue(out.contains("生成1张单据，1行来源数据未引入") && out.contains("[opened] cad_colreport"), out);
    }

    @Test
    void sysImportFillsEveryRowWithoutAnOperationFromTheProcessReportAndKeepsTheOthers() {
        // Existing bill RU-01 points at report 42, whose summary row carries operation 72. The
        // bill's first row already has operation 71, and its second row has none.
        String out = WorkshopData.run(
                "load bd_operation [{\"id\":71,\"number\":\"OP1\",\"name\":\"Turning\"},{\"id\":72,\"number\":\"OP2\",\"name\":\"Milling\"}]",
                "load sfc_processreportbill [{\"id\":42,\"billno\":\"PR1\",\"billstatus\":\"C\",\"org\":100,\"sumentry\":[{\"opra\":72}]}]",
                "load sca_resourceuse [{\"billno\":\"RU-01\",\"appnum\":\"sca\",\"org\":100,\"costcenter\":500,\"source\":\"SYS\",\"srcbillid\":42,"
                        + "\"entryentity\":[{\"opra\":71,\"facthour\":1},{\"facthour\":2}]}]",
                "app sca", "list sca_resourceuse", "item sysimport", "records sca_resourceuse entryentity.opra.number,entryentity.facthour");
        // The row with OP1 keeps it, the empty row takes OP2 from the report, and the hours stay 1
        // and 2.
        assertTrue(out.contains("entryentity.opra.number=OP1, entryentity.facthour=1") && out.contains("entryentity.opra.number=OP2, entryentity.facthour=2"), out);
    }

    @Test
    void withoutAnAccountingOrgTheCostCenterFilterStillOpensAndSearches() {
        // The script has no "org" line, so no accounting org is set. The cost center lookup must
        // still open with filters, and the filter must run without any exception.
        String out = Runner.runFresh("load bos_costcenter [{\"id\":500,\"number\":\"CC1\",\"name\":\"Workshop 1\",\"accountorg\":100,\"orgduty\":4}]",
                "app sca", "list sca_resourceuse", "f7 costcenter.name", "filter costcenter.name 500");
        assertTrue(out.contains("[lookup] bos_costcenter for costcenter.name filters [") && !out.contains("[exception]"), out);
    }
}
