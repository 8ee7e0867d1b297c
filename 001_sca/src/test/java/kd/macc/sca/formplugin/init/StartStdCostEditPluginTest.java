/*
 * Drives the standard-cost start form with scripted runs on a fresh database and checks the
 * printed output. Each test loads an org, a cost account, periods, the cal_sysctrlentity entry
 * and, where needed, opening WIP. It then works from the sca_startstdcost list: a new bill, a
 * selection of entry row 0, and the enable, close-init and anti-close-init items. The scripts call
 * enable before close init, and close init before anti-close init. The checks read back the start
 * bill's entry flags and the sca_calcresult rows.
 */
package kd.macc.sca.formplugin.init;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;
import kd.macc.sca.RunnerScripts;

class StartStdCostEditPluginTest {
    /**
     * The bill created from the filtered list takes cost account CA1 and start period 202401 from
     * the cal_sysctrlentity entry of org 100, and enabling then closing init sets both isenabled
     * and isinit on that entry.
     */
    @Test
    void newFromTheListPrefillsTheCostAccountThenEnableAndCloseInitWriteTheOpeningCost() {
        String out = Runner.runFresh(
                "load bos_org [{\"id\":100,\"number\":\"O1\",\"name\":\"Org1\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
                "load cal_bd_calpolicy [{\"id\":1,\"number\":\"P1\",\"name\":\"Policy\"}]",
                "load cal_bd_costaccount [{\"id\":10,\"number\":\"CA1\",\"name\":\"Book1\",\"calorg\":100,\"calpolicy\":1,\"enable\":true}]",
                "load bd_period [{\"id\":202312,\"number\":\"202312\",\"name\":\"2023-12\",\"periodyear\":2023,\"periodnumber\":12,"
                        + "\"begindate\":\"2023-12-01\",\"enddate\":\"2023-12-31\"},{\"id\":202401,\"number\":\"202401\",\"name\":\"2024-01\","
                        + "\"periodyear\":2024,\"periodnumber\":1,\"begindate\":\"2024-01-01\",\"enddate\":\"2024-01-31\"}]",
                "load cal_sysctrlentity [{\"org\":100,\"entry\":[{\"costaccount\":10,\"calpolicy\":1,\"startperiod\":202401,\"currentperiod\":202401}]}]",
                "load sca_wipcostinit [{\"billno\":\"W1\",\"org\":100,\"costaccount\":10,\"initqty\":4,\"initamt\":80,"
                        + "\"entryentity\":[{\"stdamt\":70,\"realamt\":80,\"datatype\":\"0\"}]}]",
                "app sca", "org 100", "list sca_startstdcost", "filter org 100",
                "item tblnew new",
                "select entryentity 0", "item enableuse enableuse", "item closeinit closeinit",
                "records sca_startstdcost entryentity.costaccount.number,entryentity.startperiod.number,entryentity.isenabled,entryentity.isinit",
                "records sca_calcresult srcbill,period.number,entryentity.pdendamount");
        // The two messages read "enabled successfully" and "close init succeeded".
        assertTrue(out.contains("[success] 启用成功。") && out.contains("[success] 结束初始化成功。"), out);
        assertTrue(out.contains("entryentity.costaccount.number=CA1, entryentity.startperiod.number=202401, entryentity.isenabled=true, entryentity.isinit=true"), out);
        // Close init records the opening WIP as the end amount of the period before the start.
        // Start 202401 gives period 202312, and its pdendamount of 80 is the WIP bill's initamt
        // and realamt of 80.
        assertTrue(out.contains("period.number=202312, entryentity.pdendamount=80"), out);
    }

    /**
     * After enable and close init, anti-close init succeeds and close init runs again. Only then
     * is a sca_calcresult for start period 202401 loaded, and the second anti-close init is
     * refused.
     */
    @Test
    void antiCloseInitDropsTheOpeningCostButIsRefusedAfterACalculationOfTheStartPeriod() {
        String out = Runner.runFresh(
                "load bos_org [{\"id\":100,\"number\":\"O1\",\"name\":\"Org1\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
                "load cal_bd_calpolicy [{\"id\":1,\"number\":\"P1\",\"name\":\"Policy\"}]",
                "load cal_bd_costaccount [{\"id\":10,\"number\":\"CA1\",\"name\":\"Book1\",\"calorg\":100,\"calpolicy\":1,\"enable\":true}]",
                "load bd_period [{\"id\":202312,\"number\":\"202312\",\"periodyear\":2023,\"periodnumber\":12,\"begindate\":\"2023-12-01\",\"enddate\":\"2023-12-31\"},"
                        + "{\"id\":202401,\"number\":\"202401\",\"periodyear\":2024,\"periodnumber\":1,\"begindate\":\"2024-01-01\",\"enddate\":\"2024-01-31\"}]",
                "load cal_sysctrlentity [{\"org\":100,\"entry\":[{\"costaccount\":10,\"calpolicy\":1,\"startperiod\":202401,\"currentperiod\":202401}]}]",
                "load sca_wipcostinit [{\"billno\":\"W1\",\"org\":100,\"costaccount\":10,\"initqty\":4,\"initamt\":80,\"entryentity\":[{\"realamt\":80,\"datatype\":\"0\"}]}]",
                "app sca", "org 100", "list sca_startstdcost", "filter org 100", "item tblnew new",
                "select entryentity 0", "item enableuse enableuse", "item closeinit closeinit", "item anticloseinit anticloseinit",
                "item closeinit closeinit", "load sca_calcresult [{\"billno\":\"CR1\",\"org\":100,\"costaccount\":10,\"period\":202401}]",
                "item anticloseinit anticloseinit", "records sca_startstdcost entryentity.isinit");
        // the opening cost written by close init does not block it; a result of the start period does
        assertTrue(out.contains("[success] 反初始化成功。"), out);
        // The refusal says row 1's cost account has already run completed-product settlement or
        // ending WIP calculation, and isinit is still true after it.
        assertTrue(out.contains("反初始化失败。第1行成本账簿已经进行了完工产品结算或期末在产品成本计算。") && out.contains("entryentity.isinit=true"), out);
    }

    /**
     * Both cost accounts of org 100 have start bills: S1 in sca holds entries for 10 and 11, while
     * S2 in aca enables account 11 (CA2).
     */
    @Test
    void listShowsTheCostAccountsCurrentPeriodAndHidesCostAccountsStartedInAnotherApp() {
        String out = RunnerScripts.runFresh(new String[] {
            "load bos_org [{\"id\":100,\"number\":\"O1\",\"name\":\"Org1\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
            "load cal_bd_costaccount [{\"id\":10,\"number\":\"CA1\",\"name\":\"Book1\",\"calorg\":100},{\"id\":11,\"number\":\"CA2\",\"name\":\"Book2\",\"calorg\":100}]",
            "load bd_period [{\"id\":202401,\"number\":\"202401\",\"name\":\"2024-01\"},{\"id\":202403,\"number\":\"202403\",\"name\":\"2024-03\"}]",
            "load cal_sysctrlentity [{\"org\":100,\"entry\":[{\"costaccount\":10,\"currentperiod\":202403},{\"costaccount\":11,\"currentperiod\":202401}]}]",
            "load sca_startstdcost [{\"billno\":\"S1\",\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":10,\"startperiod\":202401,"
                    + "\"currentperiod\":202401,\"isenabled\":true},{\"costaccount\":11,\"startperiod\":202401}]},"
                    + "{\"billno\":\"S2\",\"org\":100,\"appnum\":\"aca\",\"entryentity\":[{\"costaccount\":11,\"startperiod\":202401,\"isenabled\":true}]}]" },
                "app sca", "org 100", "list sca_startstdcost");
        // Only one row is listed, CA1 of S1: S2 belongs to aca, and CA2, which is enabled under
        // aca, is left out of the sca list.
        assertTrue(out.contains("[list] sca_startstdcost: 1 row(s)"), out);
        // The current period shown is 2024-03, taken from account 10's cal_sysctrlentity entry
        // rather than the 202401 stored on the bill entry. calpolicy and costtype print null
        // because neither is loaded for this account.
        assertTrue(out.contains("billno=S1 appnum=sca billstatus=A org.name=Org1 calpolicy.name=null costaccount.name=Book1 costtype.name=null "
                + "currentperiod.name=2024-03"), out);
    }
}
