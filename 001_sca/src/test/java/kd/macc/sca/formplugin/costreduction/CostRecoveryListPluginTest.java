/*
 * Checks the list button that rewrites cost-recovery tree paths so that rows without a material
 * end in 0.
 */
package kd.macc.sca.formplugin.costreduction;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class CostRecoveryListPluginTest {

    @Test
    void pathsOfNonMaterialRowsEndInZero() {
        // The first row has material 803 and already ends in it. The second has no material but
        // ends in its subelement 912. The third already ends in 0. Only the second needs
        // rewriting, hence one updated record.
        String out = Runner.runFresh(ReductData.with(
                "load sca_costrecovry [{\"id\":3000,\"org\":100,\"costaccount\":200,\"period\":102,\"product\":801,\"entryentity\":["
                        + "{\"level\":1,\"element\":901,\"subelement\":911,\"material\":803,\"treepath\":\"801@803\"},"
                        + "{\"level\":1,\"element\":902,\"subelement\":912,\"treepath\":\"801@912\"},"
                        + "{\"level\":2,\"element\":902,\"subelement\":912,\"treepath\":\"801@803@0\"}]}]",
                "app sca", "list sca_costrecovry", "item btn_updtreepath", "records sca_costrecovry entryentity.treepath"));
        assertTrue(out.contains("[success] 操作成功，成功更新1条记录。"), out);
        // Either line ending is accepted. The point is that the material row's path stays 801@803
        // with nothing appended.
        assertTrue(out.contains("entryentity.treepath=801@803\n") || out.contains("entryentity.treepath=801@803\r\n"), out);
        // The subelement tail 912 of the second row is replaced by 0.
        assertTrue(out.contains("entryentity.treepath=801@0"), out);
    }
}
