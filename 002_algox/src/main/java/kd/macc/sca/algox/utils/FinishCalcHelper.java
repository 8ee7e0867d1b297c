/*
 * Picks out the cost objects ready for finished-goods settlement. It builds a calculation scope
 * from the wizard arguments and reads the cost objects in that scope, keyed by id. It then loads
 * their finish quantities and returns, in the map's iteration order, the ids whose isSettled is
 * false and whose isFinished is true.
 */
package kd.macc.sca.algox.utils;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.macc.sca.algox.calc.CalcArgsParser;
import kd.macc.sca.algox.calc.CalcInputReader;
import kd.macc.sca.algox.calc.CalcScope;
import kd.macc.sca.algox.calc.CostObjectCalc;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * 完工产品结算
 */
public class FinishCalcHelper {

    /**
     * 组织、账簿、期间、成本中心、生产组织范围内可做完工结算的成本对象：已审核计划产量单的成本对象中未结算、
     * 且计划产量单已关闭或到期末累计完工数量不小于计划数量的
     */
    public static Set<Long> getFinishedCostObject(CalcDataArgs args) {
        CalcScope scope = CalcScope.of(CalcArgsParser.toCostCalcArgs(args));
        CalcInputReader reader = new CalcInputReader(scope);
        Map<Long, CostObjectCalc> calcs = reader.readCostObjects();
        // Runs after readCostObjects because it fills the very map that call returned.
        reader.readFinishQty(calcs);
        Set<Long> finished = new LinkedHashSet<>(16);
        for (CostObjectCalc calc : calcs.values()) {
            if (!calc.isSettled() && calc.isFinished()) {
                finished.add(calc.getCostObjectId());
            }
        }
        return finished;
    }
}
