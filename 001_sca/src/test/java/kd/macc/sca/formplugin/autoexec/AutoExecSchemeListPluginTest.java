/*
 * Checks that on an empty database the scheme list does not open, because user 1 is not in licence
 * group 401.
 */
package kd.macc.sca.formplugin.autoexec;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class AutoExecSchemeListPluginTest {
    @Test
    void schemeListDoesNotOpenWithoutLicence() {
        String out = Runner.runFresh("list sca_autoexecsheme");
        assertTrue(out.contains("[not opened] bos_list: 用户（1）不在许可分组（401）中"), out);
    }
}
