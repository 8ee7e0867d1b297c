/*
 * Builds per-cost-object views of product groups and answers questions about them.
 * getMainJoinSideCalcResultInfo expands each requested cost object to all members of its product
 * group and creates one CalcResultObjectInfo per member, shared by every view that holds it. It
 * then feeds this period's quantities from sca_calcresult into those infos. The other methods take
 * one inner map and test or sum its members of product type C or A.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
        Map<Long, Map<Long, CalcResultObjectInfo>> result = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(costObjectIds)) {
            return result;
        }
        // 同一投产组（productgroup）的成本对象互为主、联、副产品；没有投产组时只有本身
        DynamicObjectCollection objects = QueryServiceHelper.query("cad_costobject",
                "id,productgroup,producttype,bizstatus,costcenter,material", new QFilter[] { new QFilter("id", "in", costObjectIds) });
        // Group id 0 means no group, so it is left out; that keeps 0 out of groupMembers and lets
        // getOrDefault fall back to the object alone.
        Set<Long> groupIds = new HashSet<>(8);
        for (DynamicObject object : objects) {
            if (object.getLong("productgroup") != 0L) {
                groupIds.add(object.getLong("productgroup"));
            }
        }
        Map<Long, List<DynamicObject>> groupMembers = new HashMap<>(8);
        if (!groupIds.isEmpty()) {
            for (DynamicObject member : QueryServiceHelper.query("cad_costobject", "id,productgroup,producttype,bizstatus,costcenter,material",
                    new QFilter[] { new QFilter("productgroup", "in", groupIds) })) {
                groupMembers.computeIfAbsent(member.getLong("productgroup"), k -> new ArrayList<>()).add(member);
            }
        }
        // This map is shared across all requested objects: when two requested objects are in one
        // group, their inner maps hold the same info instances, so quantities fed in later reach
        // both.
        Map<Long, CalcResultObjectInfo> infos = new HashMap<>(16);
        for (DynamicObject object : objects) {
            // Example: object 5 in group 9, whose members are 5, 6 and 7, gets a map of three
            // infos; object 8 with group 0 gets a map holding only itself.
            List<DynamicObject> members = groupMembers.getOrDefault(object.getLong("productgroup"), Collections.singletonList(object));
            Map<Long, CalcResultObjectInfo> memberInfos = new HashMap<>(4);
            for (DynamicObject member : members) {
                long memberId = member.getLong("id");
                memberInfos.put(memberId, infos.computeIfAbsent(memberId, id -> newInfo(member)));
            }
            result.put(object.getLong("id"), memberInfos);
        }
        // 数量取本期计算结果：期初、投产（计划）、完工
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("costaccount", "=", costAccountId));
        filter.and(new QFilter("period", "=", periodId));
        filter.and(new QFilter("costobject", "in", infos.keySet()));
        filter.and(new QFilter("entryentity.caltype", "in", new String[] { "1", "2" }));
        filter.and(new QFilter("entryentity.datatype", "=", "2"));
        for (DynamicObject row : QueryServiceHelper.query("sca_calcresult",
                "costobject,entryentity.pdstartqty pdstartqty,entryentity.pdcurrqty pdcurrqty,entryentity.pdcompqty pdcompqty",
                new QFilter[] { filter })) {
            // The query covers all group members, not just the requested ids. Every matching row
            // is passed to the add methods, so an object with several entries gets each of them.
            CalcResultObjectInfo info = infos.get(row.getLong("costobject"));
            if (info != null) {
                info.addStartQty(row.getBigDecimal("pdstartqty"));
                info.addPlanQty(row.getBigDecimal("pdcurrqty"));
                info.addFinishQty(row.getBigDecimal("pdcompqty"));
            }
        }
        return result;
    }

    private static CalcResultObjectInfo newInfo(DynamicObject costObject) {
        CalcResultObjectInfo info = new CalcResultObjectInfo();
        info.setCostObjectId(costObject.getLong("id"));
        info.setMaterialId(costObject.getLong("material"));
        info.setCostCenterId(costObject.getLong("costcenter"));
        info.setProductgroupId(costObject.getLong("productgroup"));
        info.setWeight(BigDecimal.ONE);
        String productType = costObject.getString("producttype");
        // An empty product type is treated as main product C, so an unclassified object counts in
        // the main/joint checks; an empty business status defaults to A.
        info.setProductType(CadEmptyUtils.isEmpty(productType) ? MAIN_PRODUCT : productType);
        String bizStatus = costObject.getString("bizstatus");
        info.setBizStatus(CadEmptyUtils.isEmpty(bizStatus) ? "A" : bizStatus);
        return info;
    }

    /**
     * 主产品或联产品中有完工数量
     */
    public static boolean isHasMainJoinFacted(Map<Long, CalcResultObjectInfo> infos) {
        for (CalcResultObjectInfo info : infos.values()) {
            // Returns on the first main or joint product with a finish quantity above zero; an
            // empty map, or one holding only other product types, gives false.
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
        // Tracks whether any main or joint product was seen, so a map with none returns false
        // instead of a vacuous true.
        boolean hasMainJoin = false;
        for (CalcResultObjectInfo info : infos.values()) {
            if (!isMainOrJoin(info)) {
                continue;
            }
            hasMainJoin = true;
            // Example: main finish 10, end 0 and joint finish 5, end 2 gives false at the joint
            // product, because 2 is above zero.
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
        // Sums over main and joint products only; with none of them the result is zero. Example:
        // main 10, joint 5 and by-product 3 give 15.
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
        // The key is built by string concatenation, so a null id appears as the text null; cost
        // center 10, cost object 20 and subelement 30 give 10@20@30.
        return equivalentMap.get(costCenterId + "@" + costObjectId + "@" + subElementId);
    }

    private static boolean isMainOrJoin(CalcResultObjectInfo info) {
        return MAIN_PRODUCT.equals(info.getProductType()) || JOIN_PRODUCT.equals(info.getProductType());
    }
}
