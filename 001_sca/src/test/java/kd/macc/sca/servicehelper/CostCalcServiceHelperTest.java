/*
 * Drives period-end and finish calculation through the service helper on the standard cost data.
 * Each test loads the data with the runner and ignores its output. It then passes one CostCalcArgs
 * for org 100, cost account 200 and period 101 to periodEndCalc and then to finishCalc. The
 * difference rate range set on those args decides which cost objects get a cost confirmation.
 */
package kd.macc.sca.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.CostCalcResult;
import kd.macc.sca.formplugin.calc.StdCostCalcData;

class CostCalcServiceHelperTest {

    @Test
    void periodEndAndFinishCalculationThroughTheService() {
        Runner.runFresh(StdCostCalcData.with());
        CostCalcArgs args = new CostCalcArgs();
        args.setOrgId(100L);
        args.setCostAccountId(200L);
        args.setPeriodId(101L);
        CostCalcResult periodEnd = CostCalcServiceHelper.periodEndCalc(args);
        assertEquals(2, periodEnd.getCalcResultIds().size(), periodEnd.toString());
        // fee 700 against 620 absorbed: both cost objects carry unabsorbed fee
        assertEquals(2, periodEnd.getUnabsorbDiffIds().size(), periodEnd.toString());
        // CO-2: difference 100 on 1300 at standard is a rate of 0.0769, outside the default range of ±0.01
        assertTrue(CostCalcServiceHelper.finishCalc(args).getCostConfirmIds().isEmpty());
        // The same args object is reused, so org, account and period stay as set and only the
        // range widens; CO-2's rate now falls inside it.
        args.setMinDiffRate(new BigDecimal("-0.1"));
        args.setMaxDiffRate(new BigDecimal("0.1"));
        CostCalcResult finish = CostCalcServiceHelper.finishCalc(args);
        assertEquals(1, finish.getCostConfirmIds().size(), finish.toString());
        assertTrue(finish.isAllSuccess());
    }

    @Test
    void finishCalculationLeavesOutTheResultsOfLaterPeriods() {
        // a result of CO-2 in the later period 2024-02 with a difference of 5000
        Runner.runFresh(StdCostCalcData.with("load sca_calcresult [{\"billno\":\"CR-9\",\"billstatus\":\"C\",\"org\":100,\"costaccount\":200,"
                + "\"period\":102,\"currency\":7,\"costcenter\":600,\"costobject\":1002,\"entryentity\":[{\"caltype\":\"1\",\"datatype\":\"2\","
                + "\"element\":901,\"subelement\":911,\"totalamount\":5000}]}]"));
        CostCalcArgs args = new CostCalcArgs();
        args.setOrgId(100L);
        args.setCostAccountId(200L);
        args.setPeriodId(101L);
        // The period-end step runs before finishing, as in the first test; its result is not
        // checked here.
        CostCalcServiceHelper.periodEndCalc(args);
        args.setMinDiffRate(new BigDecimal("-0.1"));
        args.setMaxDiffRate(new BigDecimal("0.1"));
        CostCalcResult finish = CostCalcServiceHelper.finishCalc(args);
        // CO-2 settles on its 2024-01 difference of 100 on 1300
        assertEquals(1, finish.getCostConfirmIds().size(), finish.toString());
        assertTrue(finish.isAllSuccess(), finish.toString());
    }
}
