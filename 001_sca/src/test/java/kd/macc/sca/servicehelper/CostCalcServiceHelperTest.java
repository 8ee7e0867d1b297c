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
        args.setMinDiffRate(new BigDecimal("-0.1"));
        args.setMaxDiffRate(new BigDecimal("0.1"));
        CostCalcResult finish = CostCalcServiceHelper.finishCalc(args);
        assertEquals(1, finish.getCostConfirmIds().size(), finish.toString());
        assertTrue(finish.isAllSuccess());
    }
}
