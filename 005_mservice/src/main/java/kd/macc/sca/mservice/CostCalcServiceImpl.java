/*
 * Each service method forwards its arguments unchanged to an engine found by class name and
 * returns that engine's string reply as is. The engine is looked up again through TypesContainer
 * on every call.
 */
package kd.macc.sca.mservice;

import java.util.List;

import kd.bos.dataentity.TypesContainer;

/**
 * 成本计算服务实现：完工产品结算、期末在产品计算及其合法性检查，请求和结果均为 JSON 字符串。
 * 计算在计算模块中，按类名取得其实例转交（本模块不依赖计算模块）。
 */
public class CostCalcServiceImpl implements CostCalcService {

    private static final String CALC_ENGINE = "kd.macc.sca.algox.calc.CostCalcServiceEngine";

    public CostCalcServiceImpl() {
    }

    private CostCalcService engine() {
        // The class is named only as a string, so renaming or moving it fails only at run time. So
        // does a class that does not implement CostCalcService, which gives a ClassCastException
        // here.
        return (CostCalcService) TypesContainer.getOrRegisterSingletonInstance(CALC_ENGINE);
    }

    @Override
    public String finishCalc(String param) {
        return engine().finishCalc(param);
    }

    @Override
    public String finishCalcCheck(String param) {
        return engine().finishCalcCheck(param);
    }

    @Override
    public String periodEndCalc(String param) {
        return engine().periodEndCalc(param);
    }

    @Override
    public String periodEndCalcCheck(String param) {
        return engine().periodEndCalcCheck(param);
    }

    @Override
    public String autoFinishCalc(Long id, List<Long> ids, String param) {
        return engine().autoFinishCalc(id, ids, param);
    }
}
