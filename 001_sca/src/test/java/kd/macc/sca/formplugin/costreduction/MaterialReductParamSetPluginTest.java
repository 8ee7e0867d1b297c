/*
 * Exercises the material reduction parameter form. Entry rows need a material or a material class,
 * the number and the accounting org are required, and a cost account may keep just one enabled
 * parameter set. Bills are either created from the list or opened directly with org 100 and cost
 * account 200 over the shared reduction data. The outcome is read from the printed tips and the
 * stored records.
 */
package kd.macc.sca.formplugin.costreduction;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class MaterialReductParamSetPluginTest {

    @Test
    void rowWithoutMaterialIsRefusedThenTheParametersSave() {
        // Row 2 has a reduction parameter but neither a material nor a class, so the first save is
        // refused. Deleting that row lets the second save go through.
        String out = Runner.runFresh(ReductData.with("app sca", "list sca_matreductset", "item tblnew new", "set number MR-1",
                "addrow entryentity 2", "setrow entryentity 0 material 803", "setrow entryentity 0 reductparaset 1",
                "setrow entryentity 1 reductparaset 1", "item bar_save save", "delrow entryentity 1", "item bar_save save",
                "records sca_matreductset number,costaccount,entryentity.material"));
        // the new bill takes the org and cost account chosen in the list
        assertTrue(out.contains("params {\"org\":100,\"costaccount\":\"200\",\"restoredimensioncache\":\"A\"}") && out.contains("  costaccount = CA1 Account 1 {id=200}"), out);
        // The tip counts rows from 1, so entry index 1 is reported as row 2.
        assertTrue(out.contains("[tip] 保存失败，第2行物料和物料分类全部为空，请至少维护一项。"), out);
        assertTrue(out.contains("number=MR-1, costaccount=200, entryentity.material=803"), out);
    }

    @Test
    void savingWithoutNumberOrOrgIsRefusedWithATip() {
        String out = Runner.runFresh(ReductData.with("app sca", "open sca_matreductset {\"org\":100,\"costaccount\":200}", "addrow entryentity",
                "setrow entryentity 0 material 803", "setrow entryentity 0 reductparaset 1", "set number null", "item bar_save save", "set org null", "item bar_save save",
                "records sca_matreductset number"));
        assertTrue(out.contains("[tip] 保存失败，请按要求填写“单据编号”。"), out);
        // With no org the click itself is cancelled before any save runs. A missing number, by
        // contrast, reaches the save and fails there.
        assertTrue(out.contains("> item bar_save save\n[tip] 请先选择核算组织\n[item click cancelled] bar_save"), out);
        assertTrue(out.endsWith("[records] sca_matreductset: 0\n"), out);
    }

    @Test
    void aStoredParameterSavesAgainAndOnlyOneOfTheAccountIsEnabled() {
        // These four steps build a one-row bill for MR-1. The last three are reused after setting
        // MR-2 and MR-3.
        String[] bill = { "set number MR-1", "addrow entryentity", "setrow entryentity 0 material 803", "setrow entryentity 0 reductparaset 1" };
        String out = Runner.runFresh(ReductData.with("app sca", "open sca_matreductset {\"org\":100,\"costaccount\":200}", bill[0], bill[1], bill[2], bill[3],
                "item bar_save save", "list sca_matreductset", "openrow 0", "item bar_save save", "close", "pick 0", "item tbldisable disable",
                "open sca_matreductset {\"org\":100,\"costaccount\":200}", "set number MR-2", bill[1], bill[2], bill[3], "item bar_save save", "close",
                "open sca_matreductset {\"org\":100,\"costaccount\":200}", "set number MR-3", bill[1], bill[2], bill[3], "item bar_save save", "close",
                "page bos_list", "pick 0", "item tblenable enable", "records sca_matreductset number,enable"));
        // saved from the list again; disabled, so a second one saves enabled and a third is refused
        assertTrue(out.contains("> openrow 0\n") && out.substring(out.indexOf("> openrow 0")).contains("[operation] save succeeded"), out);
        // MR-3 is refused because MR-2 already holds the account, while the disabled MR-1 did not
        // stop MR-2.
        assertTrue(out.contains("[tip] 保存失败，当前成本账簿已经设置了物料还原参数。"), out);
        // Enabling is refused because MR-2 is already enabled on the same account.
        assertTrue(out.contains("[tip] 启用失败，该成本账簿已存在可用状态的配置"), out);
        // MR-1 stays disabled because its enabling was refused, MR-2 is enabled, and MR-3 never
        // reached the store.
        assertTrue(out.contains("number=MR-1, enable=0\n") && out.contains("number=MR-2, enable=1\n") && !out.contains("number=MR-3"), out);
    }
}
