package kd.macc.sca.algox.wip;

import kd.macc.sca.algox.calc.CalcArgsParser;
import kd.macc.sca.algox.calc.CalcScope;
import kd.macc.sca.algox.calc.CostCalcEngine;
import kd.macc.sca.algox.constants.CalcEnum;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.costcalc.CostCalcResult;

/**
 * 按计算策略执行成本计算。
 * 价差计算（PRICEDIFF）：对参数中的成本对象重新计算完工结算差异（不限差异率范围），
 * 按参数排除已结算的成本对象，未确认的成本确认单按新的差异重建，计数写回参数
 */
public class CalcStrategyProcessor {

    private CalcEnum kind;

    private CalcDataArgs args;

    public CalcStrategyProcessor(CalcEnum kind, CalcDataArgs args) {
        this.kind = kind;
        this.args = args;
    }

    public CostCalcResult calculate() {
        CalcScope scope = CalcScope.of(CalcArgsParser.toCostCalcArgs(args));
        scope.setIncludSettledObject(args.isIncludSettledObject());
        CostCalcEngine engine = new CostCalcEngine(scope);
        CostCalcResult result;
        switch (kind) {
            case PRICEDIFF:
                scope.setDiffRateRange(null, null);
                result = engine.finishCalc();
                break;
            default:
                throw new IllegalArgumentException(String.valueOf(kind));
        }
        args.setSuccessCcCount(engine.getSuccessCcCount());
        args.setSuccessCoCount(engine.getSuccessCoCount());
        args.setFailCcCount(engine.getFailCcCount());
        args.setCalcError(!result.isAllSuccess());
        return result;
    }
}
