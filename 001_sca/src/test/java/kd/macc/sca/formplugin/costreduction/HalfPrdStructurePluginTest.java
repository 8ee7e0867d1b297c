/*
 * Drives the semi-finished product structure form through scripted runs of the stub runner and
 * checks the text it prints. The tests cover save rules, bill numbering, the period lookup,
 * filling the element back from the subelement, and how an audited structure steers a cost
 * reduction. Each run starts from the shared reduction data through ReductData.with, which
 * supplies org 100, cost account 200 and materials 803 and 804. Assertions match substrings of the
 * output, so the exact wording of tips and record lines is part of what is checked.
 */
package kd.macc.sca.formplugin.costreduction;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class HalfPrdStructurePluginTest {

    @Test
    void structureTotalsItsRowsAndMarksTheProductItself() {
        // Row 2 takes element 901 without a submaterial, so the first save is refused. Giving that
        // row submaterial 803, the bill's own material, lets the second save go through.
        String out = Runner.runFresh(ReductData.with("app sca", "open sca_halfprdstructure {\"org\":100,\"costaccount\":200}", "set billno HS-1",
                "set material 803", "addrow entryentity 3", "setrow entryentity 0 element 901", "setrow entryentity 0 submaterial 804",
                "setrow entryentity 0 amount 600", "setrow entryentity 1 element 902", "setrow entryentity 1 amount 400",
                "setrow entryentity 2 element 901", "item bar_save save", "setrow entryentity 2 submaterial 803",
                "setrow entryentity 2 amount 50", "item bar_save save",
                "records sca_halfprdstructure billno,totalamount,entryentity.amount,entryentity.isunabsorb"));
        assertTrue(out.contains("[tip] 保存失败，存在成本要素为物料或物料费用，子项物料却为空的分录行"), out);
        // The total is 600 + 400 + 50 = 1050, and a row whose submaterial is another material
        // leaves isunabsorb blank.
        assertTrue(out.contains("billno=HS-1, totalamount=1050, entryentity.amount=600, entryentity.isunabsorb="), out);
        // The row whose submaterial equals the header material 803 is flagged B.
        assertTrue(out.contains("billno=HS-1, totalamount=1050, entryentity.amount=50, entryentity.isunabsorb=B"), out);
    }

    @Test
    void aNewBillAfterASaveMayNotTakeTheSavedBillsNumber() {
        String out = Runner.runFresh(ReductData.with("app sca", "open sca_halfprdstructure {\"org\":100,\"costaccount\":200}", "set billno HS-1",
                "set material 803", "addrow entryentity", "setrow entryentity 0 element 902", "setrow entryentity 0 amount 100", "item bar_save save",
                "op new", "set billno HS-1", "set material 803", "addrow entryentity", "setrow entryentity 0 element 902",
                "setrow entryentity 0 amount 50", "item bar_save save", "records sca_halfprdstructure billno,totalamount"));
        assertTrue(out.contains("[tip] 单据编号已存在"), out);
        // Only the first HS-1 was stored, and the trailing newline keeps the count 1 from matching
        // a larger count such as 10.
        assertTrue(out.contains("[records] sca_halfprdstructure: 1\n"), out);
    }

    @Test
    void aBillWithoutNumberIsNotSaved() {
        String out = Runner.runFresh(ReductData.with("app sca", "open sca_halfprdstructure {\"org\":100,\"costaccount\":200}", "set billno null",
                "set material 803", "item bar_save save", "records sca_halfprdstructure billno"));
        assertTrue(out.contains("[tip] 请按要求填写“单据编号”"), out);
        // endsWith makes the zero count the last thing printed, so no later save slipped in.
        assertTrue(out.endsWith("[records] sca_halfprdstructure: 0\n"), out);
    }

    @Test
    void thePeriodListAsksForTheOrgWhenItIsCleared() {
        String out = Runner.runFresh(ReductData.with("app sca", "open sca_halfprdstructure {\"org\":100,\"costaccount\":200}", "set org null",
                "f7 period"));
        // The tip and the cancelled lookup must end the output, so no period list is shown while
        // org is null.
        assertTrue(out.endsWith("> f7 period\n[tip] 请先选择核算组织\n[lookup cancelled] period\n"), out);
    }

    @Test
    void savingARowWithASubelementButNoElementKeepsTheSubelement() {
        // the element is filled back from the subelement on save, after the period list was the last one opened
        String out = Runner.runFresh(ReductData.with("app sca", "open sca_halfprdstructure {\"org\":100,\"costaccount\":200}", "set billno HS-1",
                "set material 803", "addrow entryentity", "f7 subelement 0", "setrow entryentity 0 subelement 912", "setrow entryentity 0 element null",
                "setrow entryentity 0 amount 100", "f7 period", "item bar_save save",
                "records sca_halfprdstructure entryentity.element,entryentity.subelement"));
        // Subelement 912 leads back to element 902 in the stored row, even though the period
        // lookup was the last list opened.
        assertTrue(out.contains("entryentity.element=902, entryentity.subelement=912"), out);
    }

    @Test
    void theReductionWithPresetStructuresBreaksTheSemiFinishedProductDownByItsAuditedStructure() {
        // The structure gives the material row 300 and the other row 100, a 3:1 split, and the
        // submit and audit make it the structure the reduction reads.
        String out = Runner.runFresh(ReductData.with("app sca", "open sca_halfprdstructure {\"org\":100,\"costaccount\":200}", "set billno HS-1",
                "set material 803", "addrow entryentity 2", "setrow entryentity 0 element 901", "setrow entryentity 0 submaterial 804",
                "setrow entryentity 0 amount 300", "setrow entryentity 1 element 902", "setrow entryentity 1 amount 100", "item bar_save save",
                "op submit", "op audit", "open sca_factcostreduction", "set isrecalset true", "item startcalc", "progress 20",
                "records sca_costrecovry product,entryentity.level,entryentity.material,entryentity.amount"));
        // P1's 1000 of H1 goes 3:1 as the structure says, not 600:400 as H1's completed cost this period
        assertTrue(out.contains("product=801, entryentity.level=2, entryentity.material=804, entryentity.amount=750"), out);
        // 1000 × 1/4 = 250 goes to the row without a submaterial, which is stored as material 0,
        // and 1000 × 3/4 = 750 goes to material 804.
        assertTrue(out.contains("product=801, entryentity.level=2, entryentity.material=0, entryentity.amount=250"), out);
    }
}
