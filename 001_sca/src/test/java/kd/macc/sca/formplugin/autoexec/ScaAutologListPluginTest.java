/*
 * Drives the automatic-calculation log list through the script runner and checks two of its row
 * operations, cancel and relaunch. The shared setup loads three logs for one org and book, with
 * statuses 03, 00 and 02, and lists them.
 */
package kd.macc.sca.formplugin.autoexec;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.RunnerScripts;

class ScaAutologListPluginTest {
    private static String run(String... lines) {
        String[] data = {
                "load bos_org [{\"id\": 100, \"number\": \"O1\", \"name\": \"Org one\"}]",
                "load cal_bd_costaccount [{\"id\": 10, \"number\": \"CA1\", \"name\": \"Book\", \"calorg\": 100}]",
                "load sca_autocalclog [{\"id\": 1, \"biztype\": \"A\", \"orderno\": \"MO1\", \"orderentryid\": 11, \"manuorg\": 100, \"org\": 100, \"costaccount\": 10, \"status\": \"03\"},"
                        + " {\"id\": 2, \"biztype\": \"A\", \"orderno\": \"MO2\", \"orderentryid\": 12, \"manuorg\": 100, \"org\": 100, \"costaccount\": 10, \"status\": \"00\"},"
                        + " {\"id\": 3, \"biztype\": \"A\", \"orderno\": \"MO3\", \"orderentryid\": 13, \"manuorg\": 100, \"org\": 100, \"costaccount\": 10, \"status\": \"02\"}]",
                "list sca_autocalclog" };
        return RunnerScripts.runFresh(data, lines);
    }

    @Test
    void failedLogIsCancelledAndRelaunchedAsANewNotExecutedLog() {
        // Cancelling MO1 sets it to 05. Relaunching it then adds a fourth log for the same order
        // entry 11 with status 00, and the first row stays, so the count goes from 3 to 4.
        String out = run("pick 0", "op recancel", "pick 0", "op logrelaunch", "records sca_autocalclog orderno,status,orderentryid,execlog");
        assertTrue(out.contains("[records] sca_autocalclog: 4") && out.contains("id=1, orderno=MO1, status=05"), out);
        assertTrue(out.contains("orderno=MO1, status=00, orderentryid=11, execlog=重新发起的行。"), out);
    }

    @Test
    void relaunchOfANotExecutedLogAndCancelOfASuccessfulLogAreRefused() {
        // MO2 already has status 00, so its relaunch is refused. MO3 has status 02, so its cancel
        // is refused. The count stays at 3 and id 3 keeps status 02.
        String out = run("pick 1", "op logrelaunch", "pick 2", "op recancel", "records sca_autocalclog status");
        assertTrue(out.contains("[tip] 存在日志状态不为未执行或者成本账薄为空的数据，请重新选择。"), out);
        assertTrue(out.contains("[tip] 请选择日志状态为未执行或执行失败的行。"), out);
        assertTrue(out.contains("[records] sca_autocalclog: 3") && out.contains("id=3, status=02"), out);
    }
}
