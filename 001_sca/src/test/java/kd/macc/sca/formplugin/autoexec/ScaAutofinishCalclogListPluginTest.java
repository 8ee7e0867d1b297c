/*
 * Checks the recalculate action on the automatic finish-calculation log list with three
 * selections: none, a log from an old period, and a log from the current period.
 */
package kd.macc.sca.formplugin.autoexec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class ScaAutofinishCalclogListPluginTest {
    /** The deprecated re-run only checks the picked logs: a log that passes the checks is not run again. */
    @Test
    void recalculateOnlyChecksThePickedLogs() {
        // Logs 1 and 2 share cost object 70 and account 20. The control entry makes 202401
        // current, so log 1 (202312) is behind and log 2 is current.
        String out = Runner.runFresh(
                "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org 1\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
                "load cal_bd_costaccount [{\"id\":20,\"number\":\"CA1\",\"name\":\"Book\",\"calorg\":100}]",
                "load bd_period [{\"id\":202401,\"number\":\"2024-01\",\"name\":\"2024-01\"},{\"id\":202312,\"number\":\"2023-12\",\"name\":\"2023-12\"}]",
                "load cal_sysctrlentity [{\"id\":30,\"org\":100,\"entry\":[{\"costaccount\":20,\"currentperiod\":202401,\"isenabled\":true}]}]",
                "load cad_costobject [{\"id\":70,\"number\":\"CO1\",\"name\":\"Order 1\",\"billno\":\"CO-1\",\"org\":100}]",
                "load sca_autofinish_calclog [{\"id\":1,\"billstatus\":\"A\",\"org\":100,\"costaccount\":20,\"costobject\":70,\"period\":202312},"
                        + "{\"id\":2,\"billstatus\":\"A\",\"org\":100,\"costaccount\":20,\"costobject\":70,\"period\":202401}]",
                "org 100",
                "app sca",
                "list sca_autofinish_calclog",
                "op recalculate",
                "pick 0",
                "op recalculate",
                "pick 1",
                "op recalculate",
                "rows");
        // Recalculate with nothing picked gives a tip.
        assertTrue(out.contains("[tip] 请选择要重新执行的日志记录"), out);
        // Picking log 1 names CO-1, whose period is no longer the current one.
        assertTrue(out.contains("[tip] 计算对应的成本核算对象-CO-1对应的期间已不是当前期间"), out);
        // Only output after the last pick is checked: log 2 passes the checks with no tip, and its
        // row still shows billstatus A.
        String last = out.substring(out.lastIndexOf("> pick 1"));
        assertEquals(-1, last.indexOf("[tip]"), last);
        assertTrue(last.contains("[1] id=2 billstatus=A"), last);
    }
}
