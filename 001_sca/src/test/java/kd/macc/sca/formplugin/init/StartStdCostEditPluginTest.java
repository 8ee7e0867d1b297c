package kd.macc.sca.formplugin.init;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class StartStdCostEditPluginTest {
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
        assertTrue(out.contains("[success] 启用成功。") && out.contains("[success] 结束初始化成功。"), out);
        assertTrue(out.contains("entryentity.costaccount.number=CA1, entryentity.startperiod.number=202401, entryentity.isenabled=true, entryentity.isinit=true"), out);
        assertTrue(out.contains("period.number=202312, entryentity.pdendamount=80"), out);
    }
}
