package kd.macc.sca.algox.utils;

/**
 * 期末成本计算、完工结算的合法性检查
 */
public class CheckHelper {

    /**
     * 按参数中的检查配置执行合法性检查，返回检查结果id
     */
    public static Long doCheck(String checkParamJson) {
        throw new UnsupportedOperationException("The application's own calculation: period-end WIP calculation, finished-product settlement, CostCalcService");
    }

    /**
     * 所列检查项均未检查出错误时为 true
     */
    public static boolean getCheckResult(Long checkResultId, Long[] checkItemIds) {
        throw new UnsupportedOperationException("The application's own calculation: period-end WIP calculation, finished-product settlement, CostCalcService");
    }
}
