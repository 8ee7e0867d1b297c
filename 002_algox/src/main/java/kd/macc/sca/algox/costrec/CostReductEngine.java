/*
 * calculate sets the rounding precision, loads every product's costs into productCosts and deletes
 * the old results for the same scope. It then builds one sca_costrecovry bill per product with a
 * nonzero total and saves them all in one call. reduct recurses depth first: it writes a row per
 * item and splits half-product amounts pro rata by the structure that getStructure picks. path
 * holds the materials on the current branch, so a material that reappears below itself becomes a
 * leaf. Related costs and half-product structures load lazily and stay cached in fields for the
 * life of the instance.
 */
package kd.macc.sca.algox.costrec;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;

/**
 * 实际成本还原计算。
 * 产品的完工成本取本期成本计算结果（sca_calcresult，caltype 1~4、datatype 2 的完工金额 pdcompanount），按 成本要素、子要素、子项物料 汇总；
 * 子项物料本身是半成品时，把该行金额按半成品的成本构成逐层分解到成本要素：半成品的构成优先取其本期的完工成本；
 * 主账簿不生产的，还原范围包含采购入库单或直接调拨单时取关联账簿（按组织对应的账簿）同期的完工成本；
 * 都没有时取已审核的半成品结构（sca_halfprdstructure），使用预置结构（usePreConstr）时先取半成品结构。
 * 结果为主账簿的，按产品写入成本还原汇算结果（sca_costrecovry），
 * 每一层一行，树形路径为 产品@各层物料（非物料行末级为 0），末级行的 reductamt 为还原后的金额。
 */
public class CostReductEngine {

    private static final String RECOVERY = "sca_costrecovry";

    /** 还原层级上限，防止半成品结构互相引用 */
    private static final int MAX_LEVEL = 10;

    /**
     * This is the scale of each part's share in a split; the resulting amount is then rounded to
     * amtPrecision.
     */
    private static final int RATE_SCALE = 10;

    private final CostRecoveryParams params;

    private final Long calcReportId;

    /**
     * The default of 2 decimals applies when no currency is given or the currency has no
     * amtprecision.
     */
    private int amtPrecision = 2;

    /** 产品（物料）→ 完工成本构成：键 成本要素@子要素@子项物料 */
    private final Map<Long, Map<String, CostItem>> productCosts = new LinkedHashMap<>(16);

    /**
     * Holds the first cost object seen for each product, which is stored on that product's result
     * bill.
     */
    private final Map<Long, Long> productCostObjects = new LinkedHashMap<>(16);

    /**
     * Caches half-product structures by material, including empty ones, so each material's
     * structure is queried at most once.
     */
    private final Map<Long, Map<String, CostItem>> structureCosts = new LinkedHashMap<>(16);

    /** 关联账簿同期的完工成本构成，按产品（物料）；首次用到时加载 */
    private Map<Long, Map<String, CostItem>> relatedCosts;

    public CostReductEngine(CostRecoveryParams params, Long calcReportId) {
        this.params = params;
        this.calcReportId = calcReportId;
    }

    /**
     * 还原本期全部完工产品，返回还原成功的产品
     */
    public Set<Long> calculate() {
        if (!CadEmptyUtils.isEmpty(params.getCurrencyId())) {
            DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "amtprecision",
                    new QFilter[] { new QFilter("id", "=", params.getCurrencyId()) });
            if (currency != null && currency.get("amtprecision") != null) {
                amtPrecision = currency.getInt("amtprecision");
            }
        }
        loadProductCosts();
        // Deleting with the same scope used for loading means a rerun replaces old results rather
        // than adding to them. The old results are deleted even when no product is saved
        // afterwards.
        DeleteServiceHelper.delete(RECOVERY, getFilter());
        List<DynamicObject> results = new ArrayList<>(productCosts.size());
        Set<Long> products = new HashSet<>(16);
        for (Map.Entry<Long, Map<String, CostItem>> product : productCosts.entrySet()) {
            BigDecimal total = sum(product.getValue());
            // Products whose completed amounts sum to zero get no bill and are left out of the
            // returned set.
            if (total.signum() == 0) {
                continue;
            }
            DynamicObject result = BusinessDataServiceHelper.newDynamicObject(RECOVERY);
            result.set("org_id", params.getCalOrgId());
            result.set("costaccount_id", params.getCostAccountId());
            result.set("period_id", params.getPeriodId());
            result.set("currency_id", params.getCurrencyId() == null ? 0L : params.getCurrencyId());
            result.set("product_id", product.getKey());
            result.set("costobject_id", productCostObjects.get(product.getKey()));
            result.set("calcreport", calcReportId == null ? 0L : calcReportId);
            result.set("totalamount", total);
            DynamicObjectCollection entrys = result.getDynamicObjectCollection("entryentity");
            // path starts with the product itself, so a structure that leads back to the product
            // stops there.
            Set<Long> path = new HashSet<>(8);
            path.add(product.getKey());
            for (CostItem item : product.getValue().values()) {
                // Each top-level item starts at level 1 with its full amount. Because every item
                // writes into the same collection, a product's rows come out in depth-first order.
                reduct(entrys, item, item.amount, 1, String.valueOf(product.getKey()), path);
            }
            results.add(result);
            products.add(product.getKey());
        }
        if (!results.isEmpty()) {
            SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
        }
        return products;
    }

    /**
     * 写入一行；子项物料是半成品时按其成本构成分解到下一层，否则为末级
     */
    private void reduct(DynamicObjectCollection entrys, CostItem item, BigDecimal amount, int level, String parentPath,
            Set<Long> path) {
        DynamicObject entry = entrys.addNew();
        entry.set("level", level);
        entry.set("element_id", item.elementId);
        entry.set("subelement_id", item.subElementId);
        entry.set("material_id", item.materialId);
        entry.set("amount", amount);
        String treePath = parentPath + "@" + item.materialId;
        entry.set("treepath", treePath);
        // A row is a leaf when its material is 0, its material is already on the path, it is at
        // MAX_LEVEL, or its structure sums to zero.
        Map<String, CostItem> structure = item.materialId == 0L || path.contains(item.materialId) || level >= MAX_LEVEL ? null
                : getStructure(item.materialId);
        BigDecimal structureTotal = structure == null ? BigDecimal.ZERO : sum(structure);
        if (structureTotal.signum() == 0) {
            entry.set("isleaf", Boolean.TRUE);
            // Only leaves carry reductamt, and each split hands its full amount down, so the leaf
            // reductamts of a product add up to its total.
            entry.set("reductamt", amount);
            return;
        }
        entry.set("isleaf", Boolean.FALSE);
        // The material is added before recursing and removed afterwards, so path holds only the
        // ancestors of the current row.
        path.add(item.materialId);
        BigDecimal rest = amount;
        List<CostItem> parts = new ArrayList<>(structure.values());
        for (int i = 0; i < parts.size(); i++) {
            CostItem part = parts.get(i);
            // 最后一行承担尾差，保证分解后的合计等于原金额
            BigDecimal partAmt = i == parts.size() - 1 ? rest
                    : amount.multiply(part.amount.divide(structureTotal, RATE_SCALE, RoundingMode.HALF_UP)).setScale(amtPrecision,
                            RoundingMode.HALF_UP);
            rest = rest.subtract(partAmt);
            reduct(entrys, part, partAmt, level + 1, treePath, path);
        }
        path.remove(item.materialId);
    }

    /**
     * 半成品的成本构成：使用预置结构时已审核的半成品结构优先；其次本期完工成本、关联账簿同期的完工成本，最后半成品结构
     */
    private Map<String, CostItem> getStructure(long materialId) {
        // With usePreConstr, only a structure with a nonzero sum takes priority; otherwise the
        // normal order applies. Both calls read the same cache entry.
        if (Boolean.TRUE.equals(params.getUsePreConstr()) && sum(getHalfPrdStructure(materialId)).signum() != 0) {
            return getHalfPrdStructure(materialId);
        }
        Map<String, CostItem> structure = productCosts.get(materialId);
        // productCosts holds this account's finished costs for the period, so a half-product
        // finished in this run supplies its own breakdown.
        if (structure == null || sum(structure).signum() == 0) {
            structure = getRelatedCosts().get(materialId);
        }
        // If related costs are also missing or zero, the half-product structure is returned even
        // when it is empty, and reduct then makes the row a leaf.
        return structure != null && sum(structure).signum() != 0 ? structure : getHalfPrdStructure(materialId);
    }

    private Map<String, CostItem> getHalfPrdStructure(long materialId) {
        return structureCosts.computeIfAbsent(materialId, this::loadHalfPrdStructure);
    }

    /**
     * 还原范围包含采购入库单或直接调拨单时，关联账簿（组织对应的账簿，主账簿除外）同期的完工成本
     */
    private Map<Long, Map<String, CostItem>> getRelatedCosts() {
        // The map is built once, and an empty result is cached as well.
        if (relatedCosts != null) {
            return relatedCosts;
        }
        relatedCosts = new LinkedHashMap<>(16);
        String range = params.getCalRange() == null ? "" : params.getCalRange();
        // With any other range, or no org-to-account map, related costs stay empty.
        if ((range.contains("PURINBILL") || range.contains("TRANSDIRBILL")) && params.getRelaOrgCostAccountMap() != null) {
            for (Map.Entry<Long, Long> orgAccount : params.getRelaOrgCostAccountMap().entrySet()) {
                // Pairs that point at the main account are skipped because those costs are already
                // in productCosts.
                if (orgAccount.getValue().equals(params.getCostAccountId())) {
                    continue;
                }
                QFilter filter = new QFilter("org", "=", orgAccount.getKey());
                filter.and(new QFilter("costaccount", "=", orgAccount.getValue()));
                filter.and(new QFilter("period", "=", params.getPeriodId()));
                // All pairs load into the same map, so one product's costs from several related
                // accounts add up. The cost object ids go into a throwaway map.
                loadCosts(new QFilter[] { filter }, relatedCosts, new HashMap<>(16));
            }
        }
        return relatedCosts;
    }

    private Map<String, CostItem> loadHalfPrdStructure(long materialId) {
        QFilter filter = new QFilter("org", "=", params.getCalOrgId());
        filter.and(new QFilter("costaccount", "=", params.getCostAccountId()));
        filter.and(new QFilter("material", "=", materialId));
        filter.and(new QFilter("billstatus", "=", "C"));
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_halfprdstructure",
                "entryentity.element element,entryentity.subelement subelement,entryentity.submaterial submaterial,entryentity.amount amount",
                new QFilter[] { filter }, null);
        Map<String, CostItem> structure = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            // Rows with the same element, subelement and submaterial merge into one item, and
            // their amounts add up, with null read as zero.
            CostItem item = structure.computeIfAbsent(CostItem.key(row.getLong("element"), row.getLong("subelement"), row.getLong("submaterial")),
                    k -> new CostItem(row.getLong("element"), row.getLong("subelement"), row.getLong("submaterial")));
            item.amount = item.amount.add(nvl(row.getBigDecimal("amount")));
        }
        return structure;
    }

    /**
     * 组织、成本账簿、期间，按生产组织计算时还有成本对象的生产组织：计算结果的取数和还原结果的删除用同一范围
     */
    private QFilter[] getFilter() {
        QFilter filter = new QFilter("org", "=", params.getCalOrgId());
        filter.and(new QFilter("costaccount", "=", params.getCostAccountId()));
        filter.and(new QFilter("period", "=", params.getPeriodId()));
        // Loading and deleting use this same scope, so only results this run can rebuild are
        // removed.
        if (!CadEmptyUtils.isEmpty(params.getManuOrgId())) {
            filter.and(new QFilter("costobject.manuorg", "=", params.getManuOrgId()));
        }
        return new QFilter[] { filter };
    }

    private void loadProductCosts() {
        loadCosts(getFilter(), productCosts, productCostObjects);
    }

    private static void loadCosts(QFilter[] filters, Map<Long, Map<String, CostItem>> productCosts, Map<Long, Long> productCostObjects) {
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_calcresult",
                "costobject,costobject.material product,entryentity.caltype caltype,entryentity.datatype datatype,entryentity.element element,"
                        + "entryentity.subelement subelement,entryentity.material material,entryentity.pdcompanount pdcompanount",
                filters, null);
        for (DynamicObject row : rows) {
            String calType = row.getString("caltype");
            // Only rows with caltype 1 to 4 and datatype 2 count. Their completed amount is added,
            // with null read as zero.
            if ((!"1".equals(calType) && !"2".equals(calType) && !"3".equals(calType) && !"4".equals(calType))
                    || !"2".equals(row.getString("datatype"))) {
                continue;
            }
            long productId = row.getLong("product");
            // If a product has several cost objects, the first one read is kept.
            productCostObjects.putIfAbsent(productId, row.getLong("costobject"));
            Map<String, CostItem> costs = productCosts.computeIfAbsent(productId, k -> new LinkedHashMap<>(16));
            CostItem item = costs.computeIfAbsent(CostItem.key(row.getLong("element"), row.getLong("subelement"), row.getLong("material")),
                    k -> new CostItem(row.getLong("element"), row.getLong("subelement"), row.getLong("material")));
            item.amount = item.amount.add(nvl(row.getBigDecimal("pdcompanount")));
        }
    }

    private static BigDecimal sum(Map<String, CostItem> items) {
        BigDecimal total = BigDecimal.ZERO;
        for (CostItem item : items.values()) {
            total = total.add(item.amount);
        }
        return total;
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static class CostItem {
        private final long elementId;
        private final long subElementId;
        private final long materialId;
        /**
         * Starts at zero and grows as the rows for this key load.
         */
        private BigDecimal amount = BigDecimal.ZERO;

        CostItem(long elementId, long subElementId, long materialId) {
            this.elementId = elementId;
            this.subElementId = subElementId;
            this.materialId = materialId;
        }

        static String key(long elementId, long subElementId, long materialId) {
            // The key looks like 11@12@300; the material part is 0 for costs that have no
            // material.
            return elementId + "@" + subElementId + "@" + materialId;
        }
    }
}
