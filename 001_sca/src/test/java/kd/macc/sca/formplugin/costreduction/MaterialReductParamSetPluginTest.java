package kd.macc.sca.formplugin.costreduction;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class MaterialReductParamSetPluginTest {

    @Test
    void rowWithoutMaterialIsRefusedThenTheParametersSave() {
        String out = Runner.runFresh(ReductData.with("app sca", "list sca_matreductset", "item tblnew new", "set number MR-1",
                "addrow entryentity 2", "setrow entryentity 0 material 803", "setrow entryentity 0 reductparaset 1",
                "setrow entryentity 1 reductparaset 1", "item bar_save save", "delrow entryentity 1", "item bar_save save",
                "records sca_matreductset number,costaccount,entryentity.material"));
        // the new bill takes the org and cost account chosen in the list
        assertTrue(out.contains("params {\"org\":100,\"costaccount\":\"200\",\"restoredimensioncache\":\"A\"}") && out.contains("  costaccount = CA1 Account 1 {id=200}"), out);
        assertTrue(out.contains("[tip] 保存失败，第2行物料和物料分类全部为空，请至少维护一项。"), out);
        assertTrue(out.contains("number=MR-1, costaccount=200, entryentity.material=803"), out);
    }
}
