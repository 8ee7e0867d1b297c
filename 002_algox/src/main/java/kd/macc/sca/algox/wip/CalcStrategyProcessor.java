package kd.macc.sca.algox.wip;

import kd.macc.sca.algox.constants.CalcEnum;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * 按计算策略执行成本计算
 */
public class CalcStrategyProcessor {

    private CalcEnum kind;

    private CalcDataArgs args;

    public CalcStrategyProcessor(CalcEnum kind, CalcDataArgs args) {
        this.kind = kind;
        this.args = args;
    }

    public void calculate() {
        throw new UnsupportedOperationException("The application's own calculation: period-end WIP calculation, finished-product settlement, CostCalcService");
    }
}
