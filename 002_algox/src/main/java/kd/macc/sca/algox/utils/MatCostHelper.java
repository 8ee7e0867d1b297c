/*
 * Reads standard cost results for the materials behind material cost info records. Both public
 * methods first map info ids to material ids through getMaterials. They then query
 * cad_calceffectiveresult, restricted by effectFilters to those materials, billstatus C and a
 * validity window around the current time. getMatCostInfo groups detail rows per info id, while
 * getMatStdPrice always uses main data and folds the rows into one price.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.wip.CalcMutexHelper;

/**
 * 物料成本信息（标准成本卡片）：物料成本信息对应物料的标准成本计算结果（cad_calceffectiveresult，已审核、当前生效）
 */
public class MatCostHelper {

    private static final String COST_FIELDS = "material,entryentity.datatype datatype,entryentity.element element,"
            + "entryentity.subelement subelement,entryentity.submaterial submaterial,entryentity.submatvers submatvers,"
            + "entryentity.subauxproperty subauxproperty,entryentity.resource resource,entryentity.calcbasis calcbasis,"
            + "entryentity.qty qty,entryentity.price price";

    /**
     * 按物料成本信息id取指定类型的成本明细：键为 要素@子要素@子物料@子物料版本@子辅助属性@@资源@计算依据，值为[单位用量, 单价]。
     * 标准成本取成本账簿当前成本类型的结果；账簿没有成本类型时取主数据
     */
    public static Map<String, Map<String, List<BigDecimal>>> getMatCostInfo(Set<Long> matCostInfoIds, String[] types, long costAccountId) {
        Map<String, Map<String, List<BigDecimal>>> result = new HashMap<>(16);
        // Ids with no cad_matcostinfo row drop out here, so they get no entry in the result map.
        Map<Long, Long> materialOfInfo = getMaterials(matCostInfoIds);
        if (materialOfInfo.isEmpty()) {
            return result;
        }
        // An empty cost type id from getCostTypeIdBy means the cost account has no current cost
        // type, which switches the query to main-data results.
        String costTypeId = CalcMutexHelper.getCostTypeIdBy(costAccountId);
        List<QFilter> filters = effectFilters(materialOfInfo.values());
        if (CadEmptyUtils.isEmpty(costTypeId)) {
            filters.add(new QFilter("ismaindata", "=", true));
        } else {
            filters.add(new QFilter("costtype", "=", Long.valueOf(costTypeId)));
        }
        // A null or empty types array adds no data-type filter, so rows of every data type are
        // returned.
        if (types != null && types.length > 0) {
            filters.add(new QFilter("entryentity.datatype", "in", Arrays.asList(types)));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_calceffectiveresult", COST_FIELDS, filters.toArray(new QFilter[0]));
        // Several info ids may share one material; each then gets its own map built from the same
        // rows, and an info whose material has no rows gets an empty map.
        for (Map.Entry<Long, Long> info : materialOfInfo.entrySet()) {
            Map<String, List<BigDecimal>> costs = new LinkedHashMap<>(16);
            for (DynamicObject row : rows) {
                if (row.getLong("material") != info.getValue().longValue()) {
                    continue;
                }
                // Example key: element 1, subelement 2, submaterial 3, version 4, aux property 5,
                // resource 6 and basis X give 1@2@3@4@5@@6@X. Two rows with the same key overwrite
                // each other, and the later row wins.
                String key = row.getLong("element") + "@" + row.getLong("subelement") + "@" + row.getLong("submaterial") + "@"
                        + row.getLong("submatvers") + "@" + row.getLong("subauxproperty") + "@@" + row.getLong("resource") + "@"
                        + row.getString("calcbasis");
                List<BigDecimal> value = new ArrayList<>(2);
                value.add(nvl(row.getBigDecimal("qty")));
                value.add(nvl(row.getBigDecimal("price")));
                costs.put(key, value);
            }
            result.put(String.valueOf(info.getKey()), costs);
        }
        return result;
    }

    /**
     * 标准单价：物料标准成本（主数据）各明细 单位用量×单价 之和；没有标准成本时为 null
     */
    public static BigDecimal getMatStdPrice(Long matCostInfoId) {
        Map<Long, Long> materialOfInfo = getMaterials(java.util.Collections.singleton(matCostInfoId));
        if (materialOfInfo.isEmpty()) {
            return null;
        }
        List<QFilter> filters = effectFilters(materialOfInfo.values());
        filters.add(new QFilter("ismaindata", "=", true));
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_calceffectiveresult", COST_FIELDS, filters.toArray(new QFilter[0]));
        // No main-data rows gives null rather than zero, so callers can tell a missing standard
        // cost from a zero one.
        if (rows.isEmpty()) {
            return null;
        }
        BigDecimal price = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            // Example: rows (qty 2, price 3.5) and (qty 1, price 4) give 7 + 4 = 11; a null qty or
            // price counts as zero.
            price = price.add(nvl(row.getBigDecimal("qty")).multiply(nvl(row.getBigDecimal("price"))));
        }
        return price;
    }

    private static Map<Long, Long> getMaterials(Set<Long> matCostInfoIds) {
        Map<Long, Long> materialOfInfo = new HashMap<>(16);
        // Null or empty input returns an empty map without querying.
        if (matCostInfoIds == null || matCostInfoIds.isEmpty()) {
            return materialOfInfo;
        }
        for (DynamicObject info : QueryServiceHelper.query("cad_matcostinfo", "id,material",
                new QFilter[] { new QFilter("id", "in", matCostInfoIds) })) {
            materialOfInfo.put(info.getLong("id"), info.getLong("material"));
        }
        return materialOfInfo;
    }

    private static List<QFilter> effectFilters(java.util.Collection<Long> materialIds) {
        // One timestamp serves both bounds, and both bounds are inclusive, so a result that takes
        // effect or expires exactly now still matches.
        Date now = new Date();
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("material", "in", materialIds));
        filters.add(new QFilter("billstatus", "=", "C"));
        filters.add(new QFilter("effectdate", "<=", now));
        filters.add(new QFilter("expdate", ">=", now));
        return filters;
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
