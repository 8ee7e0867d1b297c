/*
 * Tests the overhead bill (sca_mfgfeebill) from list to unaudit in one script. A new bill with
 * allocmold C is first saved without a range and refused. It is then saved with range C and a cost
 * object, submitted and audited. Afterwards the stored bill MF9, referenced by allocation AL1
 * through srcbillid 7000, is unaudited once its warning is answered yes.
 */
package kd.macc.sca.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class MfgfeeBillEditPluginTest {
    @Test
    void newFromTheListIsFilledFromOrgAndAccountSavedAuditedAndUnauditedAfterTheAllocationWarning() {
        // cad_sysparam sets mfgfeebilltype MANUAL for org 100, and cost object 800 sits in cost
        // center 500.
        String out = Runner.runFresh(
                "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org 1\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
                "load bd_currency [{\"id\":1,\"number\":\"CNY\",\"name\":\"RMB\",\"amtprecision\":2}]",
                "load cal_bd_calpolicy [{\"id\":1,\"number\":\"P1\",\"name\":\"Policy\",\"currency\":1}]",
                "load bd_period [{\"id\":202401,\"number\":\"2024-01\",\"begindate\":\"2024-01-01\",\"enddate\":\"2024-01-31\"}]",
                "load cal_bd_costaccount [{\"id\":300,\"number\":\"CA1\",\"calorg\":100,\"calpolicy\":1,\"enable\":true}]",
                "load cal_sysctrlentity [{\"org\":100,\"entry\":[{\"costaccount\":300,\"startperiod\":202401,\"currentperiod\":202401,\"isenabled\":true}]}]",
                "load sca_startstdcost [{\"billno\":\"S1\",\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":300,\"isenabled\":true,\"isinit\":true}]}]",
                "load bos_costcenter [{\"id\":500,\"number\":\"CC1\",\"name\":\"Workshop 1\",\"accountorg\":100,\"orgduty\":4,\"status\":\"C\",\"enable\":true}]",
                "load cad_sysparam [{\"accountorg\":100,\"appnum\":\"sca\",\"mfgfeebilltype\":\"MANUAL\"}]",
                "load cad_costobject [{\"id\":800,\"number\":\"MO1-1\",\"name\":\"Product\",\"org\":100,\"costcenter\":500,\"bizstatus\":\"A\",\"billstatus\":\"C\"}]",
                "app sca", "list sca_mfgfeebill", "item tblnew new",
                "set allocmold C", "set costcenter CC1", "set totalamount 300", "op save",
                "set range C", "setrow mfgfeebillentry 0 costobject 800", "op save", "op submit", "op audit", "close",
                "load sca_mfgfeebill [{\"id\":7000,\"billno\":\"MF9\",\"billstatus\":\"C\",\"org\":100,\"costaccount\":300,\"period\":202401,"
                        + "\"costcenter\":500,\"allocmold\":\"C\",\"range\":\"C\",\"totalamount\":90,\"mfgfeebillentry\":[{\"costobject\":800}]}]",
                "load sca_mfgfeealloccc [{\"billno\":\"AL1\",\"allocstatus\":\"1\",\"srcbillid\":7000}]",
                "edit sca_mfgfeebill 7000", "op unaudit", "answer yes",
                "records sca_mfgfeebill billno,billstatus,costaccount.number,period.number,totalamount");
        // With allocmold C and no range, the first save is refused.
        assertTrue(out.contains("[tip] 分配类型为基本生产时，费用分配范围不能为空。"), out);
        // The new bill carries CA1 and the account's current period 2024-01 without either being
        // set in the script, and keeps the total of 300.
        assertTrue(out.contains("billno=MFGFEEBILL") && out.contains("billstatus=C, costaccount.number=CA1, period.number=2024-01, totalamount=300"), out);
        // The warning names AL1, yet the unaudit goes ahead once answered, and MF9 returns to
        // status A.
        assertTrue(out.contains("AL1: 已经进行了费用分配") && out.contains("[success] 反审核成功。") && out.contains("billno=MF9, billstatus=A"), out);
    }
}
