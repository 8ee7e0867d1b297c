/*
 * Runs the standard-cost calculations over a CalcScope. There are three entry points: period-end
 * calculation, finished-product settlement and price-difference calculation. Each reads inputs
 * through CalcInputReader or direct queries, rewrites sca_calcresult bills and related bills for
 * the scope's period, and records the outcome in one shared CostCalcResult, message list and set
 * of counters. Calls run in order on one instance accumulate into that same state. Settlement
 * needs a period-end result for the same period, which it refuses to proceed without for each
 * object. Price-difference calculation reads the rows both of the other steps write.
 */
package kd.macc.sca.algox.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.common.costcalc.CostCalcResult;

/**
 * 标准成本法的期末成本计算和完工产品结算。
 * <p>
 * 期末成本计算（按成本对象、子要素）：完工产品按标准成本转出（本期完工数量 × 单位标准成本），期末在产品按标准成本计价
 * （期末在产数量 × 约当系数 × 单位标准成本）；材料子要素的本期投入为材料分配金额，期初 + 投入 − 完工 − 期末 为本期差异，留在成本对象上
 * 待完工结算；费用子要素按标准吸收（完工 + 期末 − 期初 的标准金额），成本中心实际制造费用按吸收额比例分到成本对象
 * （sca_totalmfgfee），实际与吸收之差为未吸收差异（sca_unabsorbdiff，差异类型 4）。
 * <p>
 * 完工产品结算：已全部完工、未结算的成本对象，把各期累计差异（含在产品初始化差异）按子要素写入本期计算结果（计算类型 3 材料、4 费用），
 * 差异率（差异 / 累计完工标准成本）在所选范围内的生成成本确认单（sca_costconfirm）。
 * <p>
 * 计算结果的分录：子要素行按数据类型 2（分项）和 1（综合）各写一份（标准成本没有多级卷算，两份数相同），读取子要素行的计算只取
 * 数据类型 2；每个成本对象另有一行合计（计算类型 5、数据类型 99，不带要素）：产品的数量、金额合计和完工结算差异合计，
 * 按成本对象出数的报表只取这一行；还有一行产品行（数据类型 98，不带计算类型和要素）：完工结算差异合计，完工结算差异单的表头差异取这一行，
 * 按计算类型取数的计算和报表不取，差异不重复计算。
 */
public class CostCalcEngine {

    private static final String CALCRESULT = "sca_calcresult";
    private static final String COSTCONFIRM = "sca_costconfirm";
    private static final String UNABSORBDIFF = "sca_unabsorbdiff";
    private static final String TOTALMFGFEE = "sca_totalmfgfee";
    /** 子要素行的数据类型：分项、综合 */
    private static final String[] LINE_DATA_TYPES = { "2", "1" };
    /**
     * Calculations that sum sub-element rows filter to this data type, so the duplicated
     * comprehensive rows are never counted twice.
     */
    private static final String ITEM_DATA_TYPE = "2";

    private final CalcScope scope;
    private final CalcInputReader reader;
    private final CostCalcResult result = new CostCalcResult();
    private final List<String> messages = new ArrayList<>(8);
    /**
     * A cost center can land in both the fail and success sets when some of its objects fail and
     * others succeed. getCostCenterIds returns their union.
     */
    private final Set<Long> failCostCenters = new HashSet<>(4);
    private final Set<Long> successCostCenters = new HashSet<>(4);
    private final Set<Long> unAbsorbCostCenters = new HashSet<>(4);
    private final Set<Long> unAbsorbCostObjects = new HashSet<>(8);
    /**
     * Counts successful cost objects across all calls on this engine, unlike the cost-center sets,
     * which count distinct centers.
     */
    private int successCoCount;

    public CostCalcEngine(CalcScope scope) {
        this.scope = scope;
        this.reader = new CalcInputReader(scope);
        // Starts true. Any failure path sets it to false and it is never set back.
        result.setAllSuccess(true);
    }

    public CostCalcResult getResult() {
        return result;
    }

    /** 计算中的失败和提示信息，写入计算报告 */
    public List<String> getMessages() {
        return messages;
    }

    public int getSuccessCcCount() {
        return successCostCenters.size();
    }

    public int getSuccessCoCount() {
        return successCoCount;
    }

    public int getFailCcCount() {
        return failCostCenters.size();
    }

    public int getUnAbsorbCcCount() {
        return unAbsorbCostCenters.size();
    }

    public int getUnAbsorbCoCount() {
        return unAbsorbCostObjects.size();
    }

    public Set<Long> getCostCenterIds() {
        // Builds a new set on each call, so changes to it do not affect the engine's sets.
        Set<Long> ids = new HashSet<>(successCostCenters);
        ids.addAll(failCostCenters);
        return ids;
    }

    /**
     * 期末成本计算
     */
    public CostCalcResult periodEndCalc() {
        Map<Long, CostObjectCalc> calcs = reader.readCostObjects();
        // Settled objects are dropped before any input is read, so they get no rows, no fee share
        // and no deletion.
        calcs.values().removeIf(CostObjectCalc::isSettled);
        if (calcs.isEmpty()) {
            messages.add(ResManager.loadKDString("没有符合条件的成本对象。", "CostCalcEngine_0", "macc-sca-algox"));
            return result;
        }
        // All reader calls must run before the loop below, which reads the quantities, standard
        // costs and start amounts held on each CostObjectCalc.
        reader.readFinishQty(calcs);
        reader.readStdCost(calcs);
        reader.readBeginWip(calcs);
        reader.readMaterialAlloc(calcs);
        Map<String, BigDecimal> equivalents = reader.readEquivalent(calcs);
        Set<Long> costCenterIds = new HashSet<>(8);
        Set<Long> elementIds = new HashSet<>(8);
        for (CostObjectCalc calc : calcs.values()) {
            costCenterIds.add(calc.getCostCenterId());
            // Equivalents are keyed `costCenterId@costObjectId`. When no entry exists, the calc
            // keeps whatever equivalent it already holds.
            BigDecimal eq = equivalents.get(calc.getCostCenterId() + "@" + calc.getCostObjectId());
            if (eq != null) {
                calc.setEquivalent(eq);
            }
            calc.getLines().forEach(l -> elementIds.add(l.getElementId()));
        }
        Map<String, BigDecimal> fees = reader.readMfgFeeAlloc(costCenterIds);
        Set<Long> feeSubElements = new HashSet<>(8);
        // Fee keys have the form `costCenterId@subElementId`. Their sub-elements are resolved to
        // elements so the material check and elementOf also cover fee sub-elements that no object
        // has a standard line for.
        fees.keySet().forEach(k -> feeSubElements.add(Long.valueOf(k.split("@")[1])));
        Map<Long, Long> feeElements = reader.readElementOfSubElements(feeSubElements);
        elementIds.addAll(feeElements.values());
        Set<Long> materialElements = reader.readMaterialElements(elementIds);

        // Confirmed objects are skipped when computing absorption, reported as failures below, and
        // removed before the delete step, so their stored results stay untouched.
        Map<Long, DynamicObject> confirmed = loadConfirmedCalcResults(calcs.keySet());
        int scale = scope.getAmtPrecision();
        // 成本中心@子要素 → 各成本对象的标准吸收额
        Map<String, Map<Long, BigDecimal>> absorbed = new LinkedHashMap<>(16);
        for (CostObjectCalc calc : calcs.values()) {
            if (confirmed.containsKey(calc.getCostObjectId())) {
                continue;
            }
            for (CostLine line : calc.getLines()) {
                line.setMaterial(materialElements.contains(line.getElementId()));
                BigDecimal std = line.getStdUnitCost();
                // Example with scale 2: finish qty 10 × std 2.345 = 23.450, which rounds to 23.45.
                // End qty 4 × equivalent 0.5 × 2.345 = 4.69.
                line.setCompAmt(calc.getFinishQty().multiply(std).setScale(scale, RoundingMode.HALF_UP));
                line.setEndAmt(calc.getEndQty().multiply(calc.getEquivalent()).multiply(std).setScale(scale, RoundingMode.HALF_UP));
                if (!line.isMaterial()) {
                    // The standard absorbed this period is completed + end − start, for example
                    // 23.45 + 4.69 − 3.00 = 25.14. The current amount of a material line is not
                    // touched here.
                    BigDecimal absorb = line.getCompAmt().add(line.getEndAmt()).subtract(line.getStartAmt());
                    line.setCurrAmt(absorb);
                    // Objects are kept in insertion order because saveFeeAbsorption gives the
                    // rounding remainder to the last object of each key.
                    absorbed.computeIfAbsent(calc.getCostCenterId() + "@" + line.getSubElementId(), k -> new LinkedHashMap<>())
                            .put(calc.getCostObjectId(), absorb);
                }
            }
            // 成本中心有实际费用、但该成本对象没有标准的费用子要素，吸收额为 0
            for (String feeKey : fees.keySet()) {
                String[] parts = feeKey.split("@");
                if (Long.parseLong(parts[0]) == calc.getCostCenterId()) {
                    // putIfAbsent keeps an absorption already computed from a standard line, and
                    // only adds a zero entry so the object still receives a share of the actual
                    // fee.
                    absorbed.computeIfAbsent(feeKey, k -> new LinkedHashMap<>()).putIfAbsent(calc.getCostObjectId(), BigDecimal.ZERO);
                }
            }
        }
        for (Map.Entry<Long, DynamicObject> entry : confirmed.entrySet()) {
            // Confirmed keys come from a query filtered by these same object ids, so the lookup
            // finds the calc.
            CostObjectCalc calc = calcs.get(entry.getKey());
            failCostCenters.add(calc.getCostCenterId());
            result.setAllSuccess(false);
            messages.add(String.format(ResManager.loadKDString("成本对象“%s”本期已确认，不能重新计算。", "CostCalcEngine_1", "macc-sca-algox"),
                    entry.getValue().getString("costobject.billno")));
        }
        calcs.keySet().removeAll(confirmed.keySet());
        // Old unconfirmed results for the remaining objects are deleted before new ones are saved,
        // which lets the calculation be rerun for a period.
        deletePeriodResults(calcs.keySet());
        // Fee bills are written before the calc results. absorbed holds only unconfirmed objects,
        // because confirmed ones were skipped in the loop above.
        saveFeeAbsorption(calcs, fees, absorbed, feeElements);
        for (CostObjectCalc calc : calcs.values()) {
            DynamicObject calcResult = newCalcResult(calc);
            addPeriodEndRows(calcResult, calc);
            SaveServiceHelper.save(new DynamicObject[] { calcResult });
            // The id was assigned in newCalcResult before saving, so it is available here.
            result.getCalcResultIds().add(calcResult.getLong("id"));
            countSuccess(calc);
        }
        return result;
    }

    /**
     * 完工产品结算
     */
    public CostCalcResult finishCalc() {
        Map<Long, CostObjectCalc> calcs = reader.readCostObjects();
        // Finish quantities are read before the filter, because the filter asks each calc whether
        // it is finished.
        reader.readFinishQty(calcs);
        calcs.values().removeIf(c -> c.isSettled() || !c.isFinished());
        if (calcs.isEmpty()) {
            messages.add(ResManager.loadKDString("没有已完工待结算的成本对象。", "CostCalcEngine_2", "macc-sca-algox"));
            return result;
        }
        Map<Long, DynamicObject> current = loadCalcResults(calcs.keySet(), scope.getPeriodId());
        Map<Long, DynamicObject> confirmed = loadConfirmedCalcResults(calcs.keySet());
        Map<Long, Map<Long, BigDecimal[]>> cumulative = loadCumulativeDiff(calcs.keySet());
        Map<Long, String> numbers = loadCostObjectNumbers(calcs.keySet());
        for (CostObjectCalc calc : calcs.values()) {
            long costObjectId = calc.getCostObjectId();
            String number = numbers.get(costObjectId);
            // Each object is checked in this order: already confirmed, no period-end result, rate
            // out of range. The first failure records a message and skips the object.
            if (confirmed.containsKey(costObjectId)) {
                fail(calc, String.format(ResManager.loadKDString("成本对象“%s”本期已确认，不能重新结算。", "CostCalcEngine_3", "macc-sca-algox"), number));
                continue;
            }
            DynamicObject calcResult = current.get(costObjectId);
            if (calcResult == null) {
                fail(calc, String.format(ResManager.loadKDString("成本对象“%s”本期没有期末成本计算结果，请先执行期末成本计算。", "CostCalcEngine_4",
                        "macc-sca-algox"), number));
                continue;
            }
            // With no cumulative data, both totals are 0. The rate check then passes, no
            // settlement rows are added, and a confirmation bill with a zero diff is still
            // created.
            Map<Long, BigDecimal[]> diffs = cumulative.getOrDefault(costObjectId, new LinkedHashMap<>());
            BigDecimal totalDiff = BigDecimal.ZERO;
            BigDecimal totalStd = BigDecimal.ZERO;
            for (BigDecimal[] diff : diffs.values()) {
                totalDiff = totalDiff.add(diff[0]);
                totalStd = totalStd.add(diff[1]);
            }
            // The rate uses the unrounded cumulative totals, summed over every sub-element of the
            // object.
            if (!isRateInRange(totalDiff, totalStd)) {
                fail(calc, String.format(ResManager.loadKDString("成本对象“%s”差异率超出所选差异率范围，未结算。", "CostCalcEngine_5", "macc-sca-algox"), number));
                continue;
            }
            setFinishRows(calcResult, diffs);
            SaveServiceHelper.save(new DynamicObject[] { calcResult });
            result.getCalcResultIds().add(calcResult.getLong("id"));
            // The confirmation is created after the result is saved, and its srcbill points at
            // that result's id.
            result.getCostConfirmIds().add(saveCostConfirm(calc, calcResult, totalDiff));
            countSuccess(calc);
        }
        return result;
    }

    /**
     * 价差计算：范围内成本对象本期计算结果的价差分录（priceentry），按子要素写两组行：期间类型 1 为本期（本期计算行的数量金额，
     * 差异 = 期初 + 投入 − 完工 − 期末），期间类型 2 为累计完工（各期完工标准成本合计，差异为完工结算行的差异，未结算时为各期累计差异）。
     * 材料子要素的差异记材料差异，其它子要素记制造差异；未吸收差异取未吸收差异单；实际成本 = 完工标准成本 + 各项差异。
     * 不含已结算对象时，以前期间已结算（本期计算结果未确认）的成本对象不计算
     */
    public CostCalcResult priceDiffCalc() {
        QFilter filter = headFilter();
        filter.and(new QFilter("period", "=", scope.getPeriodId()));
        if (!scope.getCostObjectIds().isEmpty()) {
            filter.and(new QFilter("costobject", "in", scope.getCostObjectIds()));
        }
        if (!scope.getCostCenterIds().isEmpty()) {
            filter.and(new QFilter("costcenter", "in", scope.getCostCenterIds()));
        }
        List<Object> ids = new ArrayList<>(16);
        Set<Long> costObjectIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(CALCRESULT, "id,bizstatus,costobject,costobject.bizstatus cobizstatus",
                new QFilter[] { filter })) {
            // When settled objects are excluded, a result is skipped if its cost object has status
            // B but the result itself is not B. Per the doc comment above, these are objects
            // settled in an earlier period.
            if (!scope.isIncludSettledObject() && "B".equals(row.getString("cobizstatus")) && !"B".equals(row.getString("bizstatus"))) {
                continue;
            }
            ids.add(row.get("id"));
            costObjectIds.add(row.getLong("costobject"));
        }
        if (ids.isEmpty()) {
            messages.add(ResManager.loadKDString("没有符合条件的成本对象。", "CostCalcEngine_0", "macc-sca-algox"));
            return result;
        }
        Map<Long, Map<Long, BigDecimal[]>> cumulative = loadCumulativeDiff(costObjectIds);
        Map<String, BigDecimal[]> unabsorbed = loadUnabsorbDiff(costObjectIds);
        int scale = scope.getAmtPrecision();
        // The full bills are loaded rather than queried, because their priceentry collection is
        // rewritten and saved.
        DynamicObject[] calcResults = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(CALCRESULT));
        for (DynamicObject calcResult : calcResults) {
            long costObjectId = calcResult.getLong("costobject.id");
            Map<Long, DynamicObject> current = new LinkedHashMap<>(8);
            Map<Long, BigDecimal> finishDiffs = new HashMap<>(8);
            for (DynamicObject entry : calcResult.getDynamicObjectCollection("entryentity")) {
                if (!ITEM_DATA_TYPE.equals(entry.getString("datatype"))) {
                    continue;
                }
                String calType = entry.getString("caltype");
                long subElementId = entry.getLong("subelement.id");
                // Period-end rows (types 1 and 2) are kept one per sub-element, and a later row
                // for the same sub-element replaces an earlier one. Settlement rows (types 3 and
                // 4) are summed per sub-element.
                if ("1".equals(calType) || "2".equals(calType)) {
                    current.put(subElementId, entry);
                } else if ("3".equals(calType) || "4".equals(calType)) {
                    finishDiffs.merge(subElementId, CalcInputReader.nvl(entry.getBigDecimal("diff")), BigDecimal::add);
                }
            }
            DynamicObjectCollection priceEntries = calcResult.getDynamicObjectCollection("priceentry");
            // Existing price rows are cleared, so each run replaces them instead of appending.
            priceEntries.clear();
            Map<Long, BigDecimal[]> sums = cumulative.getOrDefault(costObjectId, new LinkedHashMap<>());
            for (Map.Entry<Long, DynamicObject> line : current.entrySet()) {
                DynamicObject entry = line.getValue();
                boolean material = "1".equals(entry.getString("caltype"));
                BigDecimal comp = CalcInputReader.nvl(entry.getBigDecimal("pdcompanount"));
                // Example: total 120.00 − completed 100.00 − end 15.00 gives a current-period diff
                // of 5.00.
                BigDecimal diff = CalcInputReader.nvl(entry.getBigDecimal("totalamount")).subtract(comp)
                        .subtract(CalcInputReader.nvl(entry.getBigDecimal("pdendamount")));
                // Unabsorbed amounts default to zero for a sub-element with no
                // unabsorbed-difference entry.
                BigDecimal[] unabsorb = unabsorbed.getOrDefault(costObjectId + "@" + line.getKey(), new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO });
                DynamicObject cur = addPriceRow(priceEntries, "1", entry, material, diff, unabsorb[0], comp, scale);
                cur.set("ppdstartqty", entry.get("pdstartqty"));
                cur.set("ppdstartamount", entry.get("pdstartamount"));
                cur.set("ppdcurrqty", entry.get("pdcurrqty"));
                cur.set("ppdcurramount", entry.get("pdcurramount"));
                cur.set("ppdcompqty", entry.get("pdcompqty"));
                cur.set("ppdcompanount", comp);
                cur.set("ppdendqty", entry.get("pdendqty"));
                cur.set("ppdendamount", entry.get("pdendamount"));
                cur.set("pstdqty", entry.get("stdqty"));
                cur.set("pstdamount", entry.get("stdamount"));
                cur.set("ptotalamount", entry.get("totalamount"));
                BigDecimal[] sum = sums.get(line.getKey());
                // The cumulative standard falls back to this period's completed standard when no
                // cumulative sums exist for the sub-element.
                BigDecimal totalStd = sum == null ? comp : sum[1];
                // The diff is taken by precedence: first this period's settlement diff, then the
                // cumulative diff, and finally this period's own diff.
                BigDecimal totalDiff = finishDiffs.containsKey(line.getKey()) ? finishDiffs.get(line.getKey()) : sum == null ? diff : sum[0];
                DynamicObject total = addPriceRow(priceEntries, "2", entry, material, totalDiff, unabsorb[1], totalStd, scale);
                total.set("pstdqty", entry.get("stdqty"));
                total.set("pstdamount", totalStd);
            }
            SaveServiceHelper.save(new DynamicObject[] { calcResult });
            result.getCalcResultIds().add(calcResult.getLong("id"));
            // Counted inline instead of through countSuccess, because only the loaded bill is at
            // hand here, not a CostObjectCalc.
            successCostCenters.add(calcResult.getLong("costcenter.id"));
            successCoCount++;
            result.getSuccessCoCounts().merge(calcResult.getLong("costcenter.id"), 1, Integer::sum);
        }
        return result;
    }

    /**
     * Only the diff is rounded. The unabsorbed amount is added as loaded. Example with scale 2:
     * std 100, diff 2.345 rounds HALF_UP to 2.35, unabsorbed 1.00, so the actual cost is 103.35,
     * booked as a material diff if material and as a manufacturing diff otherwise.
     */
    private DynamicObject addPriceRow(DynamicObjectCollection priceEntries, String periodType, DynamicObject entry, boolean material,
                                      BigDecimal diff, BigDecimal unabsorb, BigDecimal std, int scale) {
        DynamicObject row = priceEntries.addNew();
        row.set("periodtype", periodType);
        row.set("pelement", entry.get("element"));
        row.set("psubelement", entry.get("subelement"));
        row.set("pmatversion", entry.get("matversion"));
        BigDecimal amount = diff.setScale(scale, RoundingMode.HALF_UP);
        row.set("matdiff", material ? amount : BigDecimal.ZERO);
        row.set("mfgfeediff", material ? BigDecimal.ZERO : amount);
        row.set("orderdiff", BigDecimal.ZERO);
        row.set("receiptdiff", BigDecimal.ZERO);
        row.set("feediff", BigDecimal.ZERO);
        row.set("unabsorbfeediff", unabsorb);
        row.set("costupdatediff", BigDecimal.ZERO);
        row.set("factcost", std.add(amount).add(unabsorb));
        return row;
    }

    /**
     * 未吸收差异，按 成本对象@子要素：{本期, 本期及以前各期}
     */
    private Map<String, BigDecimal[]> loadUnabsorbDiff(Set<Long> costObjectIds) {
        QFilter filter = headFilter();
        filter.and(new QFilter("costobject", "in", costObjectIds));
        Map<String, BigDecimal[]> map = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(UNABSORBDIFF,
                "costobject,period,period.enddate enddate,entryentity.subelement subelement,entryentity.amount amount", new QFilter[] { filter })) {
            // Bills from periods ending after the scope's period are ignored. If either end date
            // is missing, the row is kept.
            if (row.getDate("enddate") != null && scope.getEndDate() != null && row.getDate("enddate").after(scope.getEndDate())) {
                continue;
            }
            BigDecimal[] sums = map.computeIfAbsent(row.getLong("costobject") + "@" + row.getLong("subelement"),
                    k -> new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO });
            BigDecimal amount = CalcInputReader.nvl(row.getBigDecimal("amount"));
            // The first slot collects only this period's amounts. The second slot collects every
            // period up to and including it.
            if (row.getLong("period") == scope.getPeriodId()) {
                sums[0] = sums[0].add(amount);
            }
            sums[1] = sums[1].add(amount);
        }
        return map;
    }

    private void fail(CostObjectCalc calc, String message) {
        failCostCenters.add(calc.getCostCenterId());
        result.setAllSuccess(false);
        messages.add(message);
    }

    private void countSuccess(CostObjectCalc calc) {
        successCostCenters.add(calc.getCostCenterId());
        successCoCount++;
        result.getSuccessCoCounts().merge(calc.getCostCenterId(), 1, Integer::sum);
    }

    /**
     * 差异率 = 差异 / 完工标准成本（小数，0.01 即 1%），范围两端都给出且标准成本不为 0 时才校验
     */
    private boolean isRateInRange(BigDecimal diff, BigDecimal std) {
        // When either bound is missing or the standard is zero, the rate cannot be checked and the
        // object is treated as in range.
        if (scope.getMinDiffRate() == null || scope.getMaxDiffRate() == null || std.signum() == 0) {
            return true;
        }
        // Example: diff 3 / standard 200 = 0.015000. With a range of 0.01 to 0.02 this passes, and
        // with a maximum of 0.01 it fails.
        BigDecimal rate = diff.divide(std, 6, RoundingMode.HALF_UP);
        return rate.compareTo(scope.getMinDiffRate()) >= 0 && rate.compareTo(scope.getMaxDiffRate()) <= 0;
    }

    private QFilter headFilter() {
        QFilter filter = new QFilter("org", "=", scope.getOrgId());
        filter.and(new QFilter("costaccount", "=", scope.getCostAccountId()));
        return filter;
    }

    private Map<Long, DynamicObject> loadCalcResults(Set<Long> costObjectIds, long periodId) {
        QFilter filter = headFilter();
        filter.and(new QFilter("period", "=", periodId));
        filter.and(new QFilter("costobject", "in", costObjectIds));
        DynamicObject[] calcResults = BusinessDataServiceHelper.load(CALCRESULT,
                "id,billno,bizstatus,org,costaccount,period,currency,costcenter,costobject,entryentity.obj,entryentity.producttype,"
                        + "entryentity.caltype,entryentity.datatype,entryentity.difftype,entryentity.element,entryentity.subelement,"
                        + "entryentity.diff,entryentity.diffqty",
                new QFilter[] { filter });
        Map<Long, DynamicObject> map = new HashMap<>(16);
        for (DynamicObject calcResult : calcResults) {
            // If several bills exist for one cost object, the last one loaded wins.
            map.put(calcResult.getLong("costobject.id"), calcResult);
        }
        return map;
    }

    /**
     * 本期已确认（业务状态 B）的计算结果，按成本对象
     */
    private Map<Long, DynamicObject> loadConfirmedCalcResults(Set<Long> costObjectIds) {
        QFilter filter = headFilter();
        filter.and(new QFilter("period", "=", scope.getPeriodId()));
        filter.and(new QFilter("costobject", "in", costObjectIds));
        filter.and(new QFilter("bizstatus", "=", "B"));
        Map<Long, DynamicObject> map = new HashMap<>(4);
        for (DynamicObject row : QueryServiceHelper.query(CALCRESULT, "id,costobject,costobject.billno", new QFilter[] { filter })) {
            map.put(row.getLong("costobject"), row);
        }
        return map;
    }

    private Map<Long, String> loadCostObjectNumbers(Set<Long> costObjectIds) {
        Map<Long, String> map = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cad_costobject", "id,billno",
                new QFilter[] { new QFilter("id", "in", costObjectIds) })) {
            map.put(row.getLong("id"), row.getString("billno"));
        }
        return map;
    }

    /**
     * 重算前删除本期未确认的计算结果、成本确认单、未吸收差异和制造费用汇总
     */
    private void deletePeriodResults(Set<Long> costObjectIds) {
        // Returns early on an empty set, so no `in` filter with no values is built and nothing is
        // deleted.
        if (costObjectIds.isEmpty()) {
            return;
        }
        QFilter filter = headFilter();
        filter.and(new QFilter("period", "=", scope.getPeriodId()));
        filter.and(new QFilter("costobject", "in", costObjectIds));
        DeleteServiceHelper.delete(CALCRESULT, new QFilter[] { filter });
        // Each bill type gets its own copy of the base filter. Only confirmation bills in status A
        // are removed, and only unabsorbed-difference bills whose voucher number is the single
        // space saveFeeAbsorption writes. All fee-summary bills for the objects are removed.
        QFilter confirmFilter = filter.copy();
        confirmFilter.and(new QFilter("bizstatus", "=", "A"));
        DeleteServiceHelper.delete(COSTCONFIRM, new QFilter[] { confirmFilter });
        QFilter unabsorbFilter = filter.copy();
        unabsorbFilter.and(new QFilter("vouchernum", "=", " "));
        DeleteServiceHelper.delete(UNABSORBDIFF, new QFilter[] { unabsorbFilter });
        DeleteServiceHelper.delete(TOTALMFGFEE, new QFilter[] { filter });
    }

    private DynamicObject newCalcResult(CostObjectCalc calc) {
        DynamicObject calcResult = BusinessDataServiceHelper.newDynamicObject(CALCRESULT);
        // The id is generated up front so the bill number can embed it and callers can read it
        // before saving.
        long id = DBServiceHelper.genGlobalLongId();
        calcResult.set("id", id);
        calcResult.set("billno", "CR-" + id);
        calcResult.set("billstatus", "C");
        // New results start in business status A. loadConfirmedCalcResults treats only status B as
        // confirmed, so a rerun may delete and replace these.
        calcResult.set("bizstatus", "A");
        calcResult.set("bizdate", new Date());
        calcResult.set("org", scope.getOrgId());
        calcResult.set("costaccount", scope.getCostAccountId());
        calcResult.set("period", scope.getPeriodId());
        calcResult.set("currency", scope.getCurrencyId());
        calcResult.set("costcenter", calc.getCostCenterId());
        calcResult.set("costobject", calc.getCostObjectId());
        calcResult.set("modifier", RequestContext.get().getCurrUserId());
        calcResult.set("modifytime", new Date());
        return calcResult;
    }

    /**
     * 期末计算行：计算类型 1 材料、2 费用，数据类型 2（分项）和 1（综合）；再加成本对象的合计行
     */
    private void addPeriodEndRows(DynamicObject calcResult, CostObjectCalc calc) {
        DynamicObjectCollection entries = calcResult.getDynamicObjectCollection("entryentity");
        // All item rows are written first, then the comprehensive copies. `first` is reset for
        // each data type, so each copy carries the quantities once.
        for (String dataType : LINE_DATA_TYPES) {
            boolean first = true;
            for (CostLine line : calc.getLines()) {
                DynamicObject entry = entries.addNew();
                setRowKeys(entry, calc.getCostObjectId(), calc.getProductType(), line.isMaterial() ? "1" : "2", dataType,
                        line.getElementId(), line.getSubElementId());
                // 产品数量只记在成本对象的第一行，按子要素行汇总数量的计算不重复计数
                BigDecimal one = first ? BigDecimal.ONE : BigDecimal.ZERO;
                first = false;
                entry.set("pdstartqty", calc.getStartQty().multiply(one));
                entry.set("pdstartamount", line.getStartAmt());
                entry.set("pdcurrqty", calc.getCurrQty().multiply(one));
                entry.set("pdcurramount", line.getCurrAmt());
                entry.set("pdcompqty", calc.getFinishQty().multiply(one));
                entry.set("pdcompanount", line.getCompAmt());
                entry.set("pdendqty", calc.getEndQty().multiply(one));
                entry.set("pdendamount", line.getEndAmt());
                entry.set("totalqty", calc.getStartQty().add(calc.getCurrQty()).multiply(one));
                entry.set("totalamount", line.getTotalAmt());
                entry.set("stdqty", calc.getFinishQty().multiply(one));
                entry.set("stdamount", line.getCompAmt());
                entry.set("diff", BigDecimal.ZERO);
                entry.set("diffqty", BigDecimal.ZERO);
            }
        }
        addTotalRow(entries, calc);
    }

    /**
     * 合计行：计算类型 5、数据类型 99，不带要素；产品的期初、投产、完工、期末数量和各子要素金额合计；产品行：数据类型 98；
     * 两行的差异在完工结算时写入
     */
    private void addTotalRow(DynamicObjectCollection entries, CostObjectCalc calc) {
        // Slot meanings: 0 is start, 1 is current input, 2 is completed and 3 is end, each summed
        // over all lines.
        BigDecimal[] amounts = { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
        for (CostLine line : calc.getLines()) {
            amounts[0] = amounts[0].add(line.getStartAmt());
            amounts[1] = amounts[1].add(line.getCurrAmt());
            amounts[2] = amounts[2].add(line.getCompAmt());
            amounts[3] = amounts[3].add(line.getEndAmt());
        }
        DynamicObject total = entries.addNew();
        total.set("obj", calc.getCostObjectId());
        total.set("producttype", calc.getProductType());
        total.set("caltype", "5");
        total.set("datatype", "99");
        total.set("pdstartqty", calc.getStartQty());
        total.set("pdstartamount", amounts[0]);
        total.set("pdcurrqty", calc.getCurrQty());
        total.set("pdcurramount", amounts[1]);
        total.set("pdcompqty", calc.getFinishQty());
        total.set("pdcompanount", amounts[2]);
        total.set("pdendqty", calc.getEndQty());
        total.set("pdendamount", amounts[3]);
        total.set("totalqty", calc.getStartQty().add(calc.getCurrQty()));
        // The total amount is start + current input; completed and end amounts are reported
        // separately.
        total.set("totalamount", amounts[0].add(amounts[1]));
        total.set("stdqty", calc.getFinishQty());
        total.set("stdamount", amounts[2]);
        total.set("diff", BigDecimal.ZERO);
        total.set("diffqty", BigDecimal.ZERO);
        // The product row gets no calculation type or element, so calculations that filter by
        // calculation type skip it.
        DynamicObject product = entries.addNew();
        product.set("obj", calc.getCostObjectId());
        product.set("producttype", calc.getProductType());
        product.set("datatype", "98");
        product.set("diff", BigDecimal.ZERO);
        product.set("diffqty", BigDecimal.ZERO);
    }

    private void setRowKeys(DynamicObject entry, long costObjectId, String productType, String calType, String dataType, long elementId,
                            long subElementId) {
        entry.set("obj", costObjectId);
        entry.set("producttype", productType);
        entry.set("caltype", calType);
        entry.set("datatype", dataType);
        entry.set("difftype", "1");
        // A missing element (id 0) is stored as null instead of 0.
        entry.set("element", elementId == 0L ? null : elementId);
        entry.set("subelement", subElementId);
    }

    /**
     * 成本中心实际制造费用按各成本对象的标准吸收额分摊（吸收额合计为 0 时平均分摊），差额为未吸收差异
     */
    private void saveFeeAbsorption(Map<Long, CostObjectCalc> calcs, Map<String, BigDecimal> fees,
                                   Map<String, Map<Long, BigDecimal>> absorbed, Map<Long, Long> feeElements) {
        // Example: actual fee 100, absorbed A 30 and B 50, total 80. A gets 100 × 30 / 80 = 37.50,
        // and B, as the last object, gets 100 − 37.50 = 62.50. Unabsorbed is 7.50 for A and 12.50
        // for B. With zero total absorption, 100 over 3 objects gives 33.33, 33.33 and 33.34.
        int scale = scope.getAmtPrecision();
        // 成本对象 → 子要素 → {实际分摊额, 未吸收}
        Map<Long, Map<Long, BigDecimal[]>> perObject = new LinkedHashMap<>(16);
        for (Map.Entry<String, Map<Long, BigDecimal>> entry : absorbed.entrySet()) {
            long subElementId = Long.parseLong(entry.getKey().split("@")[1]);
            // A standard fee sub-element with no actual fee gets actual 0, so every share is 0 and
            // the unabsorbed amount is the negative of the absorption.
            BigDecimal actual = fees.getOrDefault(entry.getKey(), BigDecimal.ZERO);
            Map<Long, BigDecimal> byObject = entry.getValue();
            BigDecimal absorbTotal = byObject.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal rest = actual;
            int index = 0;
            for (Map.Entry<Long, BigDecimal> objectAbsorb : byObject.entrySet()) {
                index++;
                BigDecimal share;
                // The last object takes the remainder, so the shares always add up exactly to the
                // actual fee despite rounding.
                if (index == byObject.size()) {
                    share = rest;
                } else if (absorbTotal.signum() != 0) {
                    share = actual.multiply(objectAbsorb.getValue()).divide(absorbTotal, scale, RoundingMode.HALF_UP);
                } else {
                    share = actual.divide(BigDecimal.valueOf(byObject.size()), scale, RoundingMode.HALF_UP);
                }
                rest = rest.subtract(share);
                perObject.computeIfAbsent(objectAbsorb.getKey(), k -> new LinkedHashMap<>())
                        .put(subElementId, new BigDecimal[] { share, share.subtract(objectAbsorb.getValue()) });
            }
        }
        List<DynamicObject> bills = new ArrayList<>(16);
        for (Map.Entry<Long, Map<Long, BigDecimal[]>> entry : perObject.entrySet()) {
            CostObjectCalc calc = calcs.get(entry.getKey());
            if (calc == null) {
                continue;
            }
            DynamicObject total = newFeeBill(TOTALMFGFEE, calc);
            DynamicObject unabsorb = newFeeBill(UNABSORBDIFF, calc);
            unabsorb.set("billno", "UD-" + unabsorb.getLong("id"));
            unabsorb.set("material", calc.getMaterialId());
            // A voucher number of a single space is what deletePeriodResults matches, so these
            // bills are removed on rerun.
            unabsorb.set("vouchernum", " ");
            for (Map.Entry<Long, BigDecimal[]> sub : entry.getValue().entrySet()) {
                Long elementId = elementOf(calc, sub.getKey(), feeElements);
                DynamicObject totalEntry = total.getDynamicObjectCollection("entryentity").addNew();
                totalEntry.set("element", elementId);
                totalEntry.set("subelement", sub.getKey());
                totalEntry.set("totalproduce", sub.getValue()[0]);
                // Only non-zero unabsorbed amounts get an entry. The summary bill is always saved,
                // but the unabsorbed bill is saved only when it has entries.
                if (sub.getValue()[1].signum() != 0) {
                    DynamicObject unabsorbEntry = unabsorb.getDynamicObjectCollection("entryentity").addNew();
                    unabsorbEntry.set("element", elementId);
                    unabsorbEntry.set("subelement", sub.getKey());
                    unabsorbEntry.set("amount", sub.getValue()[1]);
                }
            }
            bills.add(total);
            result.getTotalMfgFeeIds().add(total.getLong("id"));
            if (!unabsorb.getDynamicObjectCollection("entryentity").isEmpty()) {
                bills.add(unabsorb);
                result.getUnabsorbDiffIds().add(unabsorb.getLong("id"));
                unAbsorbCostCenters.add(calc.getCostCenterId());
                unAbsorbCostObjects.add(calc.getCostObjectId());
                result.getUnAbsorbCoCounts().merge(calc.getCostCenterId(), 1, Integer::sum);
            }
        }
        if (!bills.isEmpty()) {
            // All fee bills of the run are saved in one batch.
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The element comes from the object's own line for the sub-element when that line has an
     * element. Otherwise it comes from the fee sub-element lookup, which can return null.
     */
    private Long elementOf(CostObjectCalc calc, long subElementId, Map<Long, Long> feeElements) {
        for (CostLine line : calc.getLines()) {
            if (line.getSubElementId() == subElementId && line.getElementId() != 0L) {
                return line.getElementId();
            }
        }
        return feeElements.get(subElementId);
    }

    private DynamicObject newFeeBill(String entity, CostObjectCalc calc) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("id", DBServiceHelper.genGlobalLongId());
        bill.set("billstatus", "C");
        bill.set("org", scope.getOrgId());
        bill.set("costaccount", scope.getCostAccountId());
        bill.set("period", scope.getPeriodId());
        bill.set("costcenter", calc.getCostCenterId());
        bill.set("costobject", calc.getCostObjectId());
        // A manufacturing org of 0 is stored as null.
        bill.set("manuorg", calc.getManuOrgId() == 0L ? null : calc.getManuOrgId());
        bill.set("difftype", "4");
        return bill;
    }

    /**
     * 成本对象各期期末计算行的累计差异（期初 + 投入 − 完工 − 期末）和累计完工标准成本，按子要素；加上在产品初始化差异
     */
    private Map<Long, Map<Long, BigDecimal[]>> loadCumulativeDiff(Set<Long> costObjectIds) {
        // All periods of each object are read, and rows from periods ending after the scope's
        // period are dropped. The current period is therefore included, and finishCalc settles it
        // together with earlier periods.
        Map<Long, Map<Long, BigDecimal[]>> map = new HashMap<>(16);
        QFilter filter = headFilter();
        filter.and(new QFilter("costobject", "in", costObjectIds));
        filter.and(new QFilter("entryentity.caltype", "in", new String[] { "1", "2" }));
        filter.and(new QFilter("entryentity.datatype", "=", ITEM_DATA_TYPE));
        DynamicObjectCollection rows = QueryServiceHelper.query(CALCRESULT,
                "costobject,period.enddate enddate,entryentity.caltype caltype,entryentity.element element,entryentity.subelement subelement,"
                        + "entryentity.totalamount totalamount,entryentity.pdcompanount pdcompanount,entryentity.pdendamount pdendamount",
                new QFilter[] { filter });
        for (DynamicObject row : rows) {
            if (row.getDate("enddate") != null && scope.getEndDate() != null && row.getDate("enddate").after(scope.getEndDate())) {
                continue;
            }
            // The per-row diff is total − completed − end. For example, 120 − 100 − 15 = 5, added
            // to the sub-element's running diff, while 100 is added to its completed standard.
            BigDecimal diff = CalcInputReader.nvl(row.getBigDecimal("totalamount"))
                    .subtract(CalcInputReader.nvl(row.getBigDecimal("pdcompanount")))
                    .subtract(CalcInputReader.nvl(row.getBigDecimal("pdendamount")));
            BigDecimal[] sums = subElementSums(map, row.getLong("costobject"), row.getLong("subelement"), row.getLong("element"),
                    row.getString("caltype"));
            sums[0] = sums[0].add(diff);
            sums[1] = sums[1].add(CalcInputReader.nvl(row.getBigDecimal("pdcompanount")));
        }
        QFilter initFilter = new QFilter("costaccount", "=", scope.getCostAccountId());
        initFilter.and(new QFilter("costobject", "in", costObjectIds));
        // Excluding data type 1 mirrors the item-only filter above, so initialization diffs are
        // not counted twice.
        initFilter.and(new QFilter("entryentity.datatype", "!=", "1"));
        for (DynamicObject row : QueryServiceHelper.query("sca_wipcostinit",
                "costobject,entryentity.element element,entryentity.subelement subelement,entryentity.diffamt diffamt",
                new QFilter[] { initFilter })) {
            // Lines without a sub-element or with a zero diff are skipped, so they create no empty
            // sum entries.
            if (row.getLong("subelement") == 0L || CalcInputReader.nvl(row.getBigDecimal("diffamt")).signum() == 0) {
                continue;
            }
            BigDecimal[] sums = subElementSums(map, row.getLong("costobject"), row.getLong("subelement"), row.getLong("element"), null);
            // Initialization diffs add only to the diff, not to the completed standard. Their
            // calculation type is passed as null, so they never set the material flag.
            sums[0] = sums[0].add(row.getBigDecimal("diffamt"));
        }
        return map;
    }

    /**
     * 子要素的累计值 {差异, 完工标准成本, 成本要素id, 计算类型(1 材料)}
     */
    private BigDecimal[] subElementSums(Map<Long, Map<Long, BigDecimal[]>> map, long costObjectId, long subElementId, long elementId,
                                        String calType) {
        // The element id is taken from the first row seen for the sub-element. Later rows do not
        // change it.
        BigDecimal[] sums = map.computeIfAbsent(costObjectId, k -> new LinkedHashMap<>()).computeIfAbsent(subElementId,
                k -> new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(elementId), null });
        // The first non-null calculation type wins. A sub-element seen only in initialization data
        // keeps a null type and is settled as a fee.
        if (sums[3] == null && calType != null) {
            sums[3] = new BigDecimal(calType);
        }
        return sums;
    }

    /**
     * 完工结算行：计算类型 3（材料）、4（费用），数据类型 2 和 1，差异为累计差异；替换本期原有的结算行，合计行和产品行的差异为结算差异合计
     */
    private void setFinishRows(DynamicObject calcResult, Map<Long, BigDecimal[]> diffs) {
        DynamicObjectCollection entries = calcResult.getDynamicObjectCollection("entryentity");
        // The product type defaults to C when no sub-element row carries one.
        String productType = "C";
        DynamicObject totalRow = null;
        DynamicObject productRow = null;
        long costObjectId = calcResult.getLong("costobject.id");
        // The loop runs backward so removing a row does not shift rows not yet visited. Dropping
        // the old type 3 and 4 rows lets settlement be rerun.
        for (int i = entries.size() - 1; i >= 0; i--) {
            DynamicObject entry = entries.get(i);
            String calType = entry.getString("caltype");
            if ("3".equals(calType) || "4".equals(calType)) {
                entries.remove(i);
            } else if ("5".equals(calType)) {
                totalRow = entry;
            } else if ("98".equals(entry.getString("datatype"))) {
                productRow = entry;
            } else if (entry.getString("producttype") != null) {
                productType = entry.getString("producttype");
            }
        }
        int scale = scope.getAmtPrecision();
        BigDecimal totalDiff = BigDecimal.ZERO;
        for (Map.Entry<Long, BigDecimal[]> diff : diffs.entrySet()) {
            BigDecimal[] sums = diff.getValue();
            // Sub-elements whose cumulative diff is exactly zero get no settlement rows.
            if (sums[0].signum() == 0) {
                continue;
            }
            boolean material = sums[3] != null && sums[3].intValue() == 1;
            // Each sub-element is rounded before summing, so the total written on the total and
            // product rows equals the sum of the rows' diffs.
            BigDecimal amount = sums[0].setScale(scale, RoundingMode.HALF_UP);
            totalDiff = totalDiff.add(amount);
            for (String dataType : LINE_DATA_TYPES) {
                DynamicObject entry = entries.addNew();
                setRowKeys(entry, costObjectId, productType, material ? "3" : "4", dataType, sums[2].longValue(), diff.getKey());
                entry.set("diff", amount);
                entry.set("diffqty", BigDecimal.ZERO);
            }
        }
        if (totalRow != null) {
            totalRow.set("diff", totalDiff);
        }
        if (productRow != null) {
            productRow.set("diff", totalDiff);
        }
    }

    private Long saveCostConfirm(CostObjectCalc calc, DynamicObject calcResult, BigDecimal totalDiff) {
        QFilter filter = headFilter();
        filter.and(new QFilter("period", "=", scope.getPeriodId()));
        filter.and(new QFilter("costobject", "=", calc.getCostObjectId()));
        filter.and(new QFilter("bizstatus", "=", "A"));
        // Any unconfirmed confirmation for this object and period is deleted first, so a rerun
        // leaves only one.
        DeleteServiceHelper.delete(COSTCONFIRM, new QFilter[] { filter });
        DynamicObject confirm = BusinessDataServiceHelper.newDynamicObject(COSTCONFIRM);
        long id = DBServiceHelper.genGlobalLongId();
        confirm.set("id", id);
        confirm.set("bizstatus", "A");
        confirm.set("org", scope.getOrgId());
        confirm.set("costaccount", scope.getCostAccountId());
        confirm.set("period", scope.getPeriodId());
        confirm.set("currency", scope.getCurrencyId());
        confirm.set("costcenter", calcResult.getLong("costcenter.id"));
        confirm.set("costobject", calc.getCostObjectId());
        confirm.set("srcbill", calcResult.getLong("id"));
        // The total received from finishCalc is the unrounded cumulative sum, rounded here as a
        // whole. It can therefore differ by rounding from the per-row sum written by
        // setFinishRows.
        confirm.set("diff", totalDiff.setScale(scope.getAmtPrecision(), RoundingMode.HALF_UP));
        SaveServiceHelper.save(new DynamicObject[] { confirm });
        return id;
    }
}
