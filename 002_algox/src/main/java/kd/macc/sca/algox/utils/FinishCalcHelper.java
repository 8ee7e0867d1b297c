package kd.macc.sca.algox.utils;

import java.util.Set;

import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * 完工产品结算
 */
public class FinishCalcHelper {

    /**
     * 组织、账簿、期间、成本中心、生产组织范围内可做完工结算的成本对象
     */
    public static Set<Long> getFinishedCostObject(CalcDataArgs args) {
        throw new UnsupportedOperationException("The application's own calculation: period-end WIP calculation, finished-product settlement, CostCalcService");
    }
}
