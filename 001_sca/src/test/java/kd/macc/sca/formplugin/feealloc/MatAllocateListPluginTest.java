/*
 * Tests the material use allocation list (sca_matalloc) and its bill through runner scripts. The
 * first test sets up an org with a cost account in its current period, an audited standard for the
 * cost center, and an audited collection bill with two rows: one tied to a cost object and one
 * without. It then imports the collection, follows the link of the waiting bill and changes that
 * bill's cost driver. The second test loads one allocation bill directly and checks that a driver
 * change the user cancels leaves the stored driver unchanged.
 */
package kd.macc.sca.formplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class MatAllocateListPluginTest {
    @Test
    void importDialogTurnsTheAuditedCollectionOfTheChosenCostAccountIntoAllocations() {
        // The import is tried first under ORG2, which has no cost account, and then under ORG1
        // with cost account 300 picked from costaccountlist. The driver quantities DC-1 (CD1, 2 :
        // 1) and DC-2 (CD2, 1 : 1) are loaded only after the import and before the link opens the
        // waiting bill.
        String out = Runner.runFresh(
                "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org 1\",\"dutyentry\":[{\"duty\":\"10\"}]},"
                        + "{\"id\":101,\"number\":\"ORG2\",\"name\":\"Org 2\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
                "load bd_currency [{\"id\":1,\"number\":\"CNY\",\"name\":\"CNY\",\"amtprecision\":2}]",
                "load cal_bd_calpolicy [{\"id\":11,\"number\":\"P1\",\"name\":\"Policy\",\"currency\":1}]",
                "load bd_period [{\"id\":202401,\"number\":\"2024-01\",\"begindate\":\"2024-01-01\",\"enddate\":\"2024-01-31\"}]",
                "load cal_bd_costaccount [{\"id\":300,\"number\":\"CA1\",\"name\":\"Main\",\"calorg\":100,\"calpolicy\":11,\"enable\":true}]",
                "load cal_sysctrlentity [{\"org\":100,\"entry\":[{\"costaccount\":300,\"startperiod\":202401,\"currentperiod\":202401,\"isenabled\":true}]}]",
                "load sca_startstdcost [{\"billno\":\"S1\",\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":300,\"isenabled\":true}]}]",
                "load bos_costcenter [{\"id\":500,\"number\":\"CC1\",\"name\":\"Workshop 1\",\"accountorg\":100,\"orgduty\":4}]",
                "load bd_material [{\"id\":600,\"number\":\"M1\",\"name\":\"Steel\"},{\"id\":601,\"number\":\"P1\",\"name\":\"Product\"}]",
                "load cad_costdriver [{\"id\":91,\"number\":\"CD1\",\"name\":\"Output\"}]",
                "load sca_matallocstd [{\"billno\":\"MS-01\",\"org\":100,\"billstatus\":\"C\",\"allocentry\":[{\"costcenter\":500,\"costdriver\":91}]}]",
                "load cad_costobject [{\"id\":61,\"number\":\"CO1\",\"name\":\"Product\",\"costcenter\":500,\"material\":601}]",
                "load sca_matusecollect [{\"billno\":\"MU-01\",\"billstatus\":\"C\",\"appnum\":\"sca\",\"org\":100,\"costcenter\":500,\"bookdate\":\"2024-01-10\","
                        + "\"entryentity\":[{\"material\":600,\"qty\":5,\"costobject\":61},{\"material\":600,\"qty\":3}]}]",
                "org 100", "app sca", "list sca_matalloc", "filter org.name ORG2", "item importcollc",
                "filter org.name ORG1", "filter costaccount.name 300", "item importcollc", "select costaccountlist 0", "op confirm", "close",
                "load cad_costobject [{\"id\":62,\"number\":\"CO2\",\"name\":\"Product 2\",\"costcenter\":500,\"material\":601}]",
                "load cad_costdriver [{\"id\":92,\"number\":\"CD2\",\"name\":\"Hours\"}]",
                "load sca_diycostdriver [{\"billno\":\"DC-1\",\"billstatus\":\"C\",\"org\":100,\"costaccount\":300,\"costcenter\":500,\"costdriver\":91,\"effectstatus\":\"E\","
                        + "\"effectdate\":\"2024-01-01\",\"expdate\":\"2024-12-31\",\"entryentity\":[{\"costobject\":61,\"entryqty\":2},{\"costobject\":62,\"entryqty\":1}]},"
                        + "{\"billno\":\"DC-2\",\"billstatus\":\"C\",\"org\":100,\"costaccount\":300,\"costcenter\":500,\"costdriver\":92,\"effectstatus\":\"E\","
                        + "\"effectdate\":\"2024-01-01\",\"expdate\":\"2024-12-31\",\"entryentity\":[{\"costobject\":61,\"entryqty\":1},{\"costobject\":62,\"entryqty\":1}]}]",
                "link 0 billno", "records sca_matalloc costdriver.number,entryentity.costobejctentry.number,entryentity.qty",
                "set costdriver 92", "answer yes", "records sca_matalloc costdriver.number,entryentity.costobejctentry.number,entryentity.qty");
        // The ORG2 attempt must stop with the tip that the accounting org has no cost account.
        assertTrue(out.contains("[tip] 当前核算组织下没有成本账簿。"), out);
        // The dialog lists CA1 with its current period 2024-01, taken from the cal_sysctrlentity
        // entry for account 300.
        assertTrue(out.contains("costaccountlist[0].costaccount = CA1 Main {id=300}\n  costaccountlist[0].currentperiod = 2024-01"), out);
        // The two collection rows produce two allocation bills, both shown in the list afterwards.
        assertTrue(out.contains("[success] 引入完成，生成2张材料耗用分配单。\n[list] sca_matalloc: 2 row(s)"), out);
        // the row with a cost object is direct use, allocated at once; the other is common material waiting for allocation
        assertTrue(out.contains("allocstatus=1") && out.contains("useqty=5 usetype=2") && out.contains("useqty=3 usetype=1"), out);
        // the common-material bill takes its allocation standard from the cost center's audited standard and records it as its source
        assertTrue(out.contains("costdriver.name=Output costobject.name=null") && out.contains("matallocstd.billno=MS-01"), out);
        // the link of the waiting bill allocates its 3 by the cost driver's quantities 2 : 1
        assertTrue(out.contains("costdriver.number=CD1, entryentity.costobejctentry.number=CO1, entryentity.qty=2\n")
                && out.contains("costdriver.number=CD1, entryentity.costobejctentry.number=CO2, entryentity.qty=1\n"), out);
        // on the bill, another cost driver (1 : 1) re-allocates once the user agrees
        assertTrue(out.contains("[confirm ok/cancel] 调整分配标准会重新分配。确认调整？"), out);
        // CD2 gives both cost objects a quantity of 1, so 3 × 1/2 = 1.5 each. Under CD1 the same 3
        // split 2 : 1 into 2 and 1.
        assertTrue(out.contains("costdriver.number=CD2, entryentity.costobejctentry.number=CO1, entryentity.qty=1.5\n")
                && out.contains("costdriver.number=CD2, entryentity.costobejctentry.number=CO2, entryentity.qty=1.5\n"), out);
    }

    @Test
    void aDriverChangeTheUserCancelsIsNotSavedWithTheBill() {
        // Bill 7 starts with driver 91 (CD1). The change to 92 is answered cancel before the save.
        String out = Runner.runFresh(
                "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org 1\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
                "load bos_costcenter [{\"id\":500,\"number\":\"CC1\",\"name\":\"Workshop 1\",\"accountorg\":100,\"orgduty\":4}]",
                "load bd_material [{\"id\":600,\"number\":\"M1\",\"name\":\"Steel\"}]",
                "load cad_costdriver [{\"id\":91,\"number\":\"CD1\",\"name\":\"Output\"},{\"id\":92,\"number\":\"CD2\",\"name\":\"Hours\"}]",
                "load sca_matalloc [{\"id\":7,\"billno\":\"MA-1\",\"org\":100,\"appnum\":\"sca\",\"costcenter\":500,\"material\":600,\"useqty\":3,"
                        + "\"usetype\":\"1\",\"allocstatus\":\"1\",\"costdriver\":91,\"entryentity\":[{\"qty\":3,\"allocvalue\":2}]}]",
                "org 100", "app sca", "edit sca_matalloc 7", "set costdriver 92", "answer cancel", "op save",
                "records sca_matalloc costdriver.number");
        // The save itself succeeds; what matters is the driver it stored.
        assertTrue(out.contains("[operation] save succeeded"), out);
        // The stored bill still reads CD1, so the cancelled change did not reach the saved bill.
        assertTrue(out.endsWith("id=7, costdriver.number=CD1\n"), out);
    }
}
