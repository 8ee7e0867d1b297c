package kd.macc.sca.mservice;

import java.util.List;

/**
 * 成本计算服务实现：完工产品结算、期末在产品计算及其合法性检查，请求和结果均为 JSON 字符串
 */
public class CostCalcServiceImpl implements CostCalcService {

    private static final String CALC_ITEM = "The application's own calculation: period-end WIP calculation, finished-product settlement, CostCalcService";

    public CostCalcServiceImpl() {
    }

    @Override
    public String finishCalc(String param) {
        throw new UnsupportedOperationException(CALC_ITEM);
    }

    @Override
    public String finishCalcCheck(String param) {
        throw new UnsupportedOperationException(CALC_ITEM);
    }

    @Override
    public String periodEndCalc(String param) {
        throw new UnsupportedOperationException(CALC_ITEM);
    }

    @Override
    public String periodEndCalcCheck(String param) {
        throw new UnsupportedOperationException(CALC_ITEM);
    }

    @Override
    public String autoFinishCalc(Long id, List<Long> ids, String param) {
        throw new UnsupportedOperationException(CALC_ITEM);
    }
}
