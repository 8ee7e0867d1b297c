/*
 * Tests the material use collection bill (sca_matusecollect) in one runner script. A manual bill
 * is created, saved, submitted and audited. Then the stored bill MU-01, imported from an issue
 * bill, is traced up and unaudited. MU-01 carries source SYSIMPORT_OUT and sourcebillid 41 of
 * im_materialreqoutbill, and allocation MA-01 points to its entry 9211 through matcollect.
 */
package kd.macc.sca.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class MatUseCollectEditpluginTest {
    @Test
    void manualBillIsAuditedAnImportedOneTracesUpToItsIssueBillAndItsUnauditDropsTheAllocation() {
        // f7 costobject is opened before any cost center is set. The row is given showqty 8, and
        // the manual bill's own trace up runs before MU-01's.
        String out = Runner.runFresh(
                "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org 1\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
                "load bd_measureunits [{\"id\":700,\"number\":\"PCS\",\"name\":\"pcs\",\"precision\":2}]",
                "load bos_costcenter [{\"id\":500,\"number\":\"CC1\",\"name\":\"Workshop 1\",\"accountorg\":100,\"orgduty\":4}]",
                "load bd_material [{\"id\":600,\"number\":\"M1\",\"name\":\"Steel\",\"baseunit\":700}]",
                "load cad_costobject [{\"id\":800,\"number\":\"CO1\",\"name\":\"Order 1\",\"org\":100,\"costcenter\":500,\"bizstatus\":\"A\"}]",
                "load bos_billtype [{\"id\":31,\"number\":\"OUT\",\"name\":\"Issue\",\"billformid\":\"im_materialreqoutbill\"}]",
                "load im_materialreqoutbill [{\"id\":41,\"billno\":\"OUT1\",\"billstatus\":\"C\",\"biztime\":\"2024-01-12\"}]",
                "load sca_matusecollect [{\"id\":921,\"billno\":\"MU-01\",\"billstatus\":\"C\",\"appnum\":\"sca\",\"org\":100,\"costcenter\":500,"
                        + "\"source\":\"SYSIMPORT_OUT\",\"sourcebillid\":41,\"srcbilltype\":31,\"entryentity\":[{\"id\":9211,\"material\":600,\"qty\":5}]}]",
                "load sca_matalloc [{\"id\":931,\"billno\":\"MA-01\",\"allocstatus\":\"1\",\"appnum\":\"sca\",\"org\":100,\"material\":600,\"matcollect\":9211}]",
                "org 100", "app sca", "list sca_matusecollect", "item tblnew new",
                "f7 costobject 0", "set costcenter CC1", "addrow entryentity", "setrow entryentity 0 material M1",
                "setrow entryentity 0 showqty 8", "setrow entryentity 0 costobject CO1", "op save", "op submit", "op audit", "item bar_traceup",
                "edit sca_matusecollect 921", "item bar_traceup", "page sca_matusecollect", "op unaudit", "answer yes",
                "records sca_matusecollect billno,billstatus,entryentity.qty", "records sca_matalloc billno");
        // The cost object lookup needs a cost center first, so it is cancelled.
        assertTrue(out.contains("[error] 请先选择“成本中心”。\n[lookup cancelled] costobject"), out);
        // The manual bill is audited with a generated number, and its entry quantity follows the
        // showqty of 8.
        assertTrue(out.contains("billno=MATUSECOLLECT000001, billstatus=C, entryentity.qty=8"), out);
        // The manual bill cannot be traced up because it was not imported, while MU-01 opens its
        // source issue bill.
        assertTrue(out.contains("[tip] 该单据不是从内部系统引入，不能上查。") && out.contains("[opened] im_materialreqoutbill (bill"), out);
        assertTrue(out.contains("确认反审核 ?") && out.contains("[success] 反审核成功。"), out);
        // After the unaudit, MU-01 is back at status A and no allocation bill remains, so MA-01
        // was removed along with it.
        assertTrue(out.contains("billno=MU-01, billstatus=A") && out.contains("[records] sca_matalloc: 0"), out);
    }
}
