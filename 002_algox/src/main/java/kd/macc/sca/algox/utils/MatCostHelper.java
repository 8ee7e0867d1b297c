package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 物料成本信息（标准成本卡片）
 */
public class MatCostHelper {

    /**
     * 按物料成本信息id取指定类型的成本明细：键为 要素@子要素@子物料@子物料版本@子辅助属性@@资源@计算依据，值为[单位用量, 单价]
     */
    public static Map<String, Map<String, List<BigDecimal>>> getMatCostInfo(Set<Long> matCostInfoIds, String[] types, long costAccountId) {
        throw new UnsupportedOperationException("The application's own calculation: material consumption allocation");
    }

    public static BigDecimal getMatStdPrice(Long matCostInfoId) {
        throw new UnsupportedOperationException("The application's own calculation: material consumption allocation");
    }
}
