/*
 * Converts the arguments into a calculation scope, copies the include-settled flag onto it, and
 * runs a new engine with the step the strategy selects. It then writes the engine's counts and an
 * error flag back into the same argument object. Only PRICEDIFF is handled; any other value throws
 * before any count is written.
 */
package kd.macc.sca.algox.wip;

import kd.macc.sca.algox.calc.CalcArgsParser;
import kd.macc.sca.algox.calc.CalcScope;
import kd.macc.sca.algox.calc.CostCalcEngine;
import kd.macc.sca.algox.constants.CalcEnum;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.costcalc.CostCalcResult;

/**
 * 按计算策略执行成本计算。
 * 价差计算（PRICEDIFF）：参数中成本对象本期计算结果的价差分录（本期、累计完工的各项差异和实际成本，见
 * {@link CostCalcEngine#priceDiffCalc()}），按参数排除以前期间已结算的成本对象，计数写回参数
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
                result = engine.priceDiffCalc();
                break;
            default:
                throw new IllegalArgumentException(String.valueOf(kind));
        }
        args.setSuccessCcCount(engine.getSuccessCcCount());
        args.setSuccessCoCount(engine.getSuccessCoCount());
        args.setFailCcCount(engine.getFailCcCount());
        // The flag is overwritten on every run, so it goes back to false when a later run succeeds
        // fully.
        args.setCalcError(!result.isAllSuccess());
        return result;
    }
}
