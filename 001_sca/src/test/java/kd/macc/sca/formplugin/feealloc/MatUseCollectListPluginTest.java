/*
 * Tests the material use collection list (sca_matusecollect). The first test builds on
 * WorkshopData's setup and runs sysimport twice over one production return order and two issue
 * bills. The second test opens the cost center lookup without setting any accounting org.
 */
package kd.macc.sca.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;
import kd.macc.sca.formplugin.WorkshopData;

class MatUseCollectListPluginTest {
    @Test
    void sysImportCollectsTheIssueBillsOfThePeriodPerCostCenter() {
        // RET1's row matches cost object MO1-1 through bill MO1 and row 1. OUT2 falls in February.
        // The second OUT1 row names MO9, and no cost object is loaded for MO9.
        String out = WorkshopData.run(
                "load bd_material [{\"id\":600,\"number\":\"M1\",\"name\":\"Steel\"},{\"id\":601,\"number\":\"P1\",\"name\":\"Product\"}]",
                "load cad_costobjectrule [{\"number\":\"R1\",\"accountorg\":100,\"costcenter\":500,\"sotype\":\"PB\"}]",
                "load cad_costobject [{\"id\":800,\"number\":\"MO1-1\",\"name\":\"Product\",\"org\":100,\"costcenter\":500,\"srcbillnumber\":\"MO1\",\"srcbillrow\":1}]",
                "load cad_sysparam [{\"accountorg\":100,\"appnum\":\"sca\",\"matcollectway\":\"INNERSYSIMPORT\"}]",
                "load im_mdc_mftreturnorder [{\"billno\":\"RET1\",\"billstatus\":\"C\",\"biztime\":\"2024-01-10\",\"billentry\":"
                        + "[{\"material\":600,\"qty\":5,\"costcenter\":500,\"manubill\":\"MO1\",\"manuentryseq\":1}]}]",
                "load im_materialreqoutbill [{\"billno\":\"OUT1\",\"billstatus\":\"C\",\"biztime\":\"2024-01-12\",\"billentry\":"
                        + "[{\"material\":600,\"qty\":2,\"costcenter\":500},{\"material\":600,\"qty\":1,\"costcenter\":500,\"manubill\":\"MO9\"}]},"
                        + "{\"billno\":\"OUT2\",\"billstatus\":\"C\",\"biztime\":\"2024-02-01\",\"billentry\":[{\"material\":600,\"qty\":7,\"costcenter\":500}]}]",
                "app sca",
                "list sca_matusecollect",
                "item sysimport",
                "item sysimport");
        // The return is collected with the negative quantity -5 and picks up cost object Product.
        assertTrue(out.contains("source=SYSIMPORT_PROBACK") && out.contains("costobject.name=Product") && out.contains("qty=-5"), out);
        // OUT1's first row comes in without a cost object, and both qty and showqty are 2.
        assertTrue(out.contains("source=SYSIMPORT_OUT") && out.contains("costobject.name=null") && out.contains("qty=2 showqty=2"), out);
        // OUT2's quantity of 7 is never collected.
        assertTrue(out.contains("[list] sca_matusecollect: 2 row(s)") && !out.contains("qty=7"), out);
        // Two bills are generated, and one source row is reported as not imported.
        assertTrue(out.contains("生成2张单据，1行来源数据未引入"), out);
        // The second sysimport finds nothing new, which may be reported in either wording.
        assertTrue(out.contains("没有需要引入的数据。") || out.contains("生成0张单据"), out);
    }

    @Test
    void withoutAnAccountingOrgTheCostCenterFilterStillOpensAndSearches() {
        // No org command is given, so the list has no accounting org.
        String out = Runner.runFresh("load bos_costcenter [{\"id\":500,\"number\":\"CC1\",\"name\":\"Workshop 1\",\"accountorg\":100,\"orgduty\":4}]",
                "app sca", "list sca_matusecollect", "f7 costcenter.name", "filter costcenter.name 500");
        // The lookup opens and the filter search runs without raising an exception.
        assertTrue(out.contains("[lookup] bos_costcenter for costcenter.name filters [") && !out.contains("[exception]"), out);
    }
}
