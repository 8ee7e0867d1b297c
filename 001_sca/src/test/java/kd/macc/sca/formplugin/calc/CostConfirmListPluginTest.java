/*
 * Runs the standard-cost flow from the shared data, first the work-in-process calculation and then
 * the finished-cost settlement, and checks what confirming and unconfirming the cost confirmation
 * does downstream. Confirming is expected to fill the price-difference entries of the calc result,
 * create a finish difference bill with its cost adjustment, and split adjustments over warehouses
 * by the period's output. Unconfirming removes both bills and sets the result back. Most tests
 * load a user record that turns both reminders off; one test leaves it out and confirms through
 * the reminder.
 */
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
        // Each progress step waits out a calculation before its result is used, so the
        // confirmation list has a bill for pick 0 when op_confirm runs.
        List<String> lines = new ArrayList<>(Arrays.asList(
                "load cad_userdatarecord [{\"id\":1801,\"user\":1,\"confirmnottip\":true,\"unconfirmnottip\":true}]",
                "open sca_wipcalwizards", "item startcalc", "progress 5000",
                "open sca_finishcalwizards", "set minrate -10", "set maxrate 10", "op calc", "progress 5000",
                "list sca_costconfirm", "pick 0", "op op_confirm"));
        // Caller lines are appended after the confirm, so they read the confirmed state.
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
        // The fee row's unabsorbed difference is the allocated 338.71 less the 300 absorbed at
        // standard, which is 38.71. Its actual cost is the full allocation.
        assertTrue(out.contains("costobject.number=CO-2, priceentry.periodtype=2, priceentry.psubelement.number=FEE1, priceentry.matdiff=0, "
                + "priceentry.unabsorbfeediff=38.71, priceentry.factcost=338.71"), out);
    }

    @Test
    void unconfirmDeletesTheFinishDifferenceBillAndItsCostAdjustment() {
        // The difference bill is read once before unconfirming, then unconfirm runs on row 0 and
        // both bill types are queried again.
        String out = run("records sca_finishdiffbill diffamount,entryentity.amount,entryentity.adjustnum", "pick 0", "op op_unconfirm",
                "records sca_finishdiffbill billno", "records cal_costadjust_subentity billno", "records sca_calcresult costobject.number,bizstatus,diffflag");
        // the bill's header total is the settled difference, the sum of its lines
        assertTrue(out.contains("diffamount=100, entryentity.amount=100, entryentity.adjustnum=COSTADJUSTBILL000001"), out);
        assertTrue(out.contains("[records] sca_finishdiffbill: 0") && out.contains("[records] cal_costadjust_subentity: 0"), out);
        // After unconfirm, the result row of CO-2 is back at business status A with diff flag 2.
        assertTrue(out.contains("costobject.number=CO-2, bizstatus=A, diffflag=2"), out);
    }

    @Test
    void confirmThroughTheReminderAlsoRunsThePriceDifferenceCalculation() {
        // No user record is loaded, so the first op_confirm stops at the reminder and the second
        // confirms through it.
        String out = Runner.runFresh(StdCostCalcData.with("open sca_wipcalwizards", "item startcalc", "progress 5000",
                "open sca_finishcalwizards", "set minrate -10", "set maxrate 10", "op calc", "progress 5000",
                "list sca_costconfirm", "pick 0", "op op_confirm", "op op_confirm",
                "records sca_calcresult costobject.number,priceentry.periodtype,priceentry.psubelement.number,priceentry.matdiff"));
        // The reminder form opening shows that the first confirm asked instead of acting.
        assertTrue(out.contains("[opened] sca_costconfirm_unconfirm"), out);
        assertTrue(out.contains("costobject.number=CO-2, priceentry.periodtype=1, priceentry.psubelement.number=MAT1, priceentry.matdiff=100"), out);
    }

    @Test
    void confirmingBillsOfTwoPeriodsSplitsEachDifferenceOverTheWarehousesOfItsOwnPeriodOnly() {
        // A second book CA2 (id 201) with current period 102 holds CO-3. Two confirmations, one
        // per book and period, are picked together and confirmed in one operation.
        String out = Runner.runFresh(StdCostCalcData.with(
                "load cad_userdatarecord [{\"id\":1801,\"user\":1,\"confirmnottip\":true,\"unconfirmnottip\":true}]",
                "load cal_bd_costaccount [{\"id\":201,\"number\":\"CA2\",\"name\":\"Account 2\",\"masterid\":201,\"calorg\":100,\"calpolicy\":11,\"enablestandardcost\":true,\"enable\":true,\"status\":\"C\"}]",
                "load cal_sysctrlentity [{\"id\":301,\"org\":100,\"entry\":[{\"costaccount\":201,\"calpolicy\":11,\"startperiod\":102,\"currentperiod\":102,\"isenabled\":true}]}]",
                "load sca_startstdcost [{\"id\":401,\"billno\":\"S2\",\"billstatus\":\"C\",\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":201,\"costtype\":500,\"calpolicy\":11,\"startperiod\":102,\"currentperiod\":102,\"isenabled\":true,\"isinit\":true}]}]",
                "load bd_warehouse [{\"id\":1701,\"number\":\"WH1\",\"name\":\"Store 1\"},{\"id\":1702,\"number\":\"WH2\",\"name\":\"Store 2\"}]",
                "load cad_costobject [{\"id\":1003,\"number\":\"CO-3\",\"billno\":\"CO-3\",\"name\":\"Order 3\",\"org\":100,\"costcenter\":600,\"material\":801,\"producttype\":\"C\",\"billstatus\":\"C\",\"bizstatus\":\"A\",\"enable\":true,\"status\":\"C\"}]",
                "load cad_factnedoutputbill [{\"id\":1311,\"billno\":\"FO-3\",\"billstatus\":\"C\",\"appnum\":\"sca\",\"org\":100,\"costcenter\":600,\"material\":801,\"bizdate\":\"2024-02-10\",\"warehouse\":1701,\"entryentity\":[{\"costobject\":1003,\"qty\":30}]},"
                        + "{\"id\":1312,\"billno\":\"FO-4\",\"billstatus\":\"C\",\"appnum\":\"sca\",\"org\":100,\"costcenter\":600,\"material\":801,\"bizdate\":\"2024-02-20\",\"warehouse\":1702,\"entryentity\":[{\"costobject\":1003,\"qty\":70}]},"
                        + "{\"id\":1313,\"billno\":\"FO-5\",\"billstatus\":\"C\",\"appnum\":\"sca\",\"org\":100,\"costcenter\":600,\"material\":801,\"bizdate\":\"2023-12-15\",\"warehouse\":1701,\"entryentity\":[{\"costobject\":1003,\"qty\":100}]}]",
                "load sca_calcresult [{\"id\":1901,\"org\":100,\"costaccount\":200,\"period\":101,\"costcenter\":600,\"costobject\":1002,\"currency\":7,\"entryentity\":["
                        + "{\"obj\":1002,\"producttype\":\"C\",\"caltype\":\"3\",\"datatype\":\"2\",\"difftype\":\"1\",\"element\":901,\"subelement\":911,\"diff\":40},"
                        + "{\"obj\":1002,\"producttype\":\"C\",\"datatype\":\"98\",\"diff\":40}]},"
                        + "{\"id\":1902,\"org\":100,\"costaccount\":201,\"period\":102,\"costcenter\":600,\"costobject\":1003,\"currency\":7,\"entryentity\":["
                        + "{\"obj\":1003,\"producttype\":\"C\",\"caltype\":\"3\",\"datatype\":\"2\",\"difftype\":\"1\",\"element\":901,\"subelement\":911,\"diff\":100},"
                        + "{\"obj\":1003,\"producttype\":\"C\",\"datatype\":\"98\",\"diff\":100}]}]",
                "load sca_costconfirm [{\"id\":1951,\"org\":100,\"costaccount\":200,\"period\":101,\"costcenter\":600,\"costobject\":1002,\"currency\":7,\"srcbill\":1901,\"diff\":40,\"bizstatus\":\"A\"},"
                        + "{\"id\":1952,\"org\":100,\"costaccount\":201,\"period\":102,\"costcenter\":600,\"costobject\":1003,\"currency\":7,\"srcbill\":1902,\"diff\":100,\"bizstatus\":\"A\"}]",
                "list sca_costconfirm", "pick all", "op op_confirm",
                "records cal_costadjustbill costaccount.number,entryentity.warehouse.number,entryentity.adjustamt"));
        // CO-3's February output is 30 in WH1 and 70 in WH2, so its difference of 100 goes 30/70; its December output (100 in WH1) is left out
        assertTrue(out.contains("costaccount.number=CA2, entryentity.warehouse.number=WH1, entryentity.adjustamt=30"), out);
        // The split is 100 × 30 / 100 = 30 and 100 × 70 / 100 = 70. Counting the out-of-period 100
        // in WH1 would give 100 × 130 / 200 = 65 and 35 instead.
        assertTrue(out.contains("costaccount.number=CA2, entryentity.warehouse.number=WH2, entryentity.adjustamt=70"), out);
    }
}
