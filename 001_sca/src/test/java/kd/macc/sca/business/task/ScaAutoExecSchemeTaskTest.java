/*
 * Checks that the scheduled scheme task skips a scheme that is switched off. The run helper loads
 * one user, one org, one cost account and scheme 77 with its enable flag taken from the caller. It
 * then runs the task on that scheme and lists whatever scheme logs exist.
 */
package kd.macc.sca.business.task;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class ScaAutoExecSchemeTaskTest {
    /**
     * The enable argument is spliced as text into the scheme row's enable value; "0" is the only
     * value these tests pass, and the scheme's one step is a cost BOM operation.
     */
    private static String run(String enable) {
        return Runner.runFresh(
                "load bos_user [{\"id\": 1, \"number\": \"admin\", \"name\": \"Admin\"}]",
                "load bos_org [{\"id\": 100, \"number\": \"O1\", \"name\": \"Org one\"}]",
                "load cal_bd_costaccount [{\"id\": 10, \"number\": \"CA1\", \"name\": \"Book\", \"calorg\": 100}]",
                "load sca_autoexecsheme [{\"id\": 77, \"number\": \"S1\", \"name\": \"Nightly\", \"enable\": \"" + enable + "\", \"executor\": 1,"
                        + " \"entryentity\": [{\"businesstype\": \"cad_costbom\", \"autoexecoper\": {\"number\": \"COSTBOM\"}}],"
                        + " \"orgentry\": [{\"org\": 100, \"costaccount\": 10, \"user\": 1}]}]",
                "task kd.macc.sca.business.task.ScaAutoExecSchemeTask {\"schemeId\": 77, \"appId\": \"sca\"}",
                "records sca_schemelog scheme,executeresult,executetype,appnum,entryentity.businessname");
    }

    @Test
    void disabledSchemeWritesNoLog() {
        String out = run("0");
        assertTrue(out.contains("[records] sca_schemelog: 0"), out);
    }
}
