package kd.macc.sca.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class FinishCalWizardsEditPluginTest {

    @Test
    void settlementOfAFinishedCostObjectGivesACostConfirmationThatConfirms() {
        String out = Runner.runFresh(StdCostCalcData.with(
                "load cad_sysparam [{\"id\":1701,\"org\":100,\"accountorg\":100,\"costaccount\":200,\"appnum\":\"sca\",\"reductstrategy\":\"ITEMIZED_REDUCT\"}]",
                "open sca_wipcalwizards",
                "item startcalc",
                "progress 5000",
                "open sca_finishcalwizards",
                "set costcenter 600",
                "set minrate -10",
                "set maxrate 10",
                "op calc",
                "progress 5000",
                "click btncostconfirm",
                "pick 0",
                "op op_confirm",
                "op op_confirm"));
        // the result page's button opens the list of the calculated org, cost account and period (no production org is passed)
        assertTrue(out.contains("params {\"period\":101,\"org\":100,\"costaccount\":200,\"bizstatus\":\"B\"}"), out);
        // CO-2 finished 50 of 50: material input 1100 against 50 × 20 = 1000 at standard gives a difference of 100
        assertTrue(out.contains("costobject.name=Order 2 currency.name=CNY diff=100"), out);
        assertTrue(out.contains("[success] 确认成功。"), out);
        assertTrue(out.contains("bizstatus=B costaccount.name=Account 1 costcenter.name=Workshop 1 costobject.name=Order 2"), out);
    }
}
