package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

/**
 * 主产品（C）、联产品（A）、副产品（B）的核算信息
 */
public class ScaCalcHelper {

    private static final String MAIN_PRODUCT = "C";

    private static final String JOIN_PRODUCT = "A";

    /**
     * 按成本对象取其本身及同组主、联、副产品的核算信息，外层键为成本对象id
     */
    public static Map<Long, Map<Long, CalcResultObjectInfo>> getMainJoinSideCalcResultInfo(long orgId, long costAccountId, long periodId, long prePeriodId, Set<Long> costObjectIds) {
        throw new UnsupportedOperationException("The application's own calculation: period-end WIP calculation, finished-product settlement, CostCalcService");
    }

    /**
     * 主产品或联产品中有完工数量
     */
    public static boolean isHasMainJoinFacted(Map<Long, CalcResultObjectInfo> infos) {
        for (CalcResultObjectInfo info : infos.values()) {
            if (isMainOrJoin(info) && info.getFinishQty().compareTo(BigDecimal.ZERO) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 主产品、联产品全部完工：每个都有完工且期末在产数量不大于 0
     */
    public static boolean isMainJoinAllFacted(Map<Long, CalcResultObjectInfo> infos) {
        boolean hasMainJoin = false;
        for (CalcResultObjectInfo info : infos.values()) {
            if (!isMainOrJoin(info)) {
                continue;
            }
            hasMainJoin = true;
            if (info.getFinishQty().compareTo(BigDecimal.ZERO) <= 0 || info.getEndQty().compareTo(BigDecimal.ZERO) > 0) {
                return false;
            }
        }
        return hasMainJoin;
    }

    public static boolean isContainsJoinProduct(Map<Long, CalcResultObjectInfo> infos) {
        for (CalcResultObjectInfo info : infos.values()) {
            if (JOIN_PRODUCT.equals(info.getProductType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 主产品、联产品完工数量合计
     */
    public static BigDecimal getMainAndJoinProFinQty(Map<Long, CalcResultObjectInfo> infos) {
        BigDecimal qty = BigDecimal.ZERO;
        for (CalcResultObjectInfo info : infos.values()) {
            if (isMainOrJoin(info)) {
                qty = qty.add(info.getFinishQty());
            }
        }
        return qty;
    }

    /**
     * 主产品、联产品期末在产数量合计
     */
    public static BigDecimal getMainAndJoinProEndQty(Map<Long, CalcResultObjectInfo> infos) {
        BigDecimal qty = BigDecimal.ZERO;
        for (CalcResultObjectInfo info : infos.values()) {
            if (isMainOrJoin(info)) {
                qty = qty.add(info.getEndQty());
            }
        }
        return qty;
    }

    /**
     * 约当系数，键为 成本中心id@成本对象id@子要素id；没有时为 null
     */
    public static BigDecimal getCostobjectEquivalent(Map<String, BigDecimal> equivalentMap, Long costCenterId, Long costObjectId, Long subElementId) {
        if (equivalentMap == null) {
            return null;
        }
        return equivalentMap.get(costCenterId + "@" + costObjectId + "@" + subElementId);
    }

    private static boolean isMainOrJoin(CalcResultObjectInfo info) {
        return MAIN_PRODUCT.equals(info.getProductType()) || JOIN_PRODUCT.equals(info.getProductType());
    }
}
