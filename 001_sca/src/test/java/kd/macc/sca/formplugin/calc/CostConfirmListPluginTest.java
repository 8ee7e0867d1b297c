package kd.macc.sca.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class CostConfirmListPluginTest {

    /** Settles CO-2 (difference 100) and opens the cost confirmation list with its bill picked; the user turned both reminders off. */
    private static String run(String... more) {
        List<String> lines = new ArrayList<>(Arrays.asList(
                "load cad_userdatarecord [{\"id\":1801,\"user\":1,\"confirmnottip\":true,\"unconfirmnottip\":true}]",
                "open sca_wipcalwizards", "item startcalc", "progress 5000",
                "open sca_finishcalwizards", "set minrate -10", "set maxrate 10", "op calc", "progress 5000",
                "list sca_costconfirm", "pick 0", "op op_confirm"));
        lines.addAll(Arrays.asList(more));
        return Runner.runFresh(StdCostCalcData.with(lines.toArray(new String[0])));
    }

    @Test
    void confirmRunsThePriceDifferenceCalculationOfTheConfirmedCostObject() {
        String out = run("records sca_calcresult costobject.number,priceentry.periodtype,priceentry.psubelement.number,"
                + "priceentry.matdiff,priceentry.unabsorbfeediff,priceentry.factcost");
        // CO-2: material 1100 against 1000 at standard; fee 300 absorbed at standard, 338.71 of the center's 700 allocated to it
        assertTrue(out.contains("costobject.number=CO-2, priceentry.periodtype=1, priceentry.psubelement.number=MAT1, priceentry.matdiff=100, "
                + "priceentry.unabsorbfeediff=0, priceentry.factcost=1100"), out);
        assertTrue(out.contains("costobject.number=CO-2, priceentry.periodtype=2, priceentry.psubelement.number=FEE1, priceentry.matdiff=0, "
                + "priceentry.unabsorbfeediff=38.71, priceentry.factcost=338.71"), out);
    }

    @Test
    void unconfirmDeletesTheFinishDifferenceBillAndItsCostAdjustment() {
        String out = run("records sca_finishdiffbill diffamount,entryentity.amount,entryentity.adjustnum", "pick 0", "op op_unconfirm",
                "records sca_finishdiffbill billno", "records cal_costadjust_subentity billno", "records sca_calcresult costobject.number,bizstatus,diffflag");
        // the bill's header total is the settled difference, the sum of its lines
        assertTrue(out.contains("diffamount=100, entryentity.amount=100, entryentity.adjustnum=COSTADJUSTBILL000001"), out);
        assertTrue(out.contains("[records] sca_finishdiffbill: 0") && out.contains("[records] cal_costadjust_subentity: 0"), out);
        assertTrue(out.contains("costobject.number=CO-2, bizstatus=A, diffflag=2"), out);
    }

    @Test
    void confirmThroughTheReminderAlsoRunsThePriceDifferenceCalculation() {
        String out = Runner.runFresh(StdCostCalcData.with("open sca_wipcalwizards", "item startcalc", "progress 5000",
                "open sca_finishcalwizards", "set minrate -10", "set maxrate 10", "op calc", "progress 5000",
                "list sca_costconfirm", "pick 0", "op op_confirm", "op op_confirm",
                "records sca_calcresult costobject.number,priceentry.periodtype,priceentry.psubelement.number,priceentry.matdiff"));
        assertTrue(out.contains("[opened] sca_costconfirm_unconfirm"), out);
        assertTrue(out.contains("costobject.number=CO-2, priceentry.periodtype=1, priceentry.psubelement.number=MAT1, priceentry.matdiff=100"), out);
    }
}
