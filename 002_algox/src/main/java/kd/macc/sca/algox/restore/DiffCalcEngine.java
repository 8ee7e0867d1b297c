/*
 * Rebuilds the period's difference allocation results from the period's cost calculation results.
 * diffCalc loads calculation rows into per-cost-object heads and per-dimension lines, adds last
 * period's ending differences as opening differences, then feeds each line's opening and current
 * differences to DiffAllocInCostCalcFunction, which returns completed and ending parts. It passes
 * cost-object quantities, allocation standards and equivalent factors to that function. All lines
 * are then saved, replacing what the period held, and success and failure are counted per cost
 * object and cost center. diffCalcCheck is a separate entry that only validates and writes a check
 * report.
 */
package kd.macc.sca.algox.restore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcResult;
import kd.macc.sca.algox.restore.function.DiffAllocInCostCalcFunction;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.PeriodHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.helper.ProAllocStdHelper;

/**
 * 差异分摊计算引擎。
 * 差异来源为本期成本计算结果（sca_calcresult）分录上的差异：订单差异取 diff，标准成本更新差异取 costupdatediffamt；
 * 期初差异为上期差异分摊结果（sca_diffcalcresult）的期末差异。期初+本期差异经 DiffAllocInCostCalcFunction 分为完工和期末在产两部分，
 * 按 成本中心、成本对象、成本要素、子要素、物料、物料版本、辅助属性 写入本期的差异分摊结果；实际成本=标准金额+各类差异。
 */
public class DiffCalcEngine {

    private static final Log logger = LogFactory.getLog(DiffCalcEngine.class);

    private static final String CALCRESULT = "sca_calcresult";

    private static final String DIFFCALCRESULT = "sca_diffcalcresult";

    /** 分摊的差异类别：{差异分摊结果字段的后缀, 成本计算结果分录上的差异字段} */
    private static final String[][] DIFF_ITEMS = { { "orddiff", "diff" }, { "stdcostupamt", "costupdatediffamt" } };

    /** 期初、本期投入、本期完工、期末在产 */
    private static final String[] PERIOD_PREFIXS = { "start", "curr", "comp", "end" };

    /** 成本计算结果分录上与 PERIOD_PREFIXS 对应的数量、金额字段 */
    private static final String[] CALC_QTY_FIELDS = { "pdstartqty", "pdcurrqty", "pdcompqty", "pdendqty" };

    private static final String[] CALC_AMT_FIELDS = { "pdstartamount", "pdcurramount", "pdcompanount", "pdendamount" };

    /**
     * Order matters: dims[1] is read as the subelement and dims[2] as the material by position in
     * diffCalc and getEquivalentMap.
     */
    private static final String[] DIM_FIELDS = { "element", "subelement", "material", "matversion", "auxpty" };

    public DiffCalcEngine() {
    }

    /**
     * 差异分摊计算的合法性检查：组织、成本账簿、期间齐全，本期有成本计算结果；没有差异分摊的产品分配标准时提醒。
     * 检查结果写入参数中的检查报告
     */
    public DiffCalcResult diffCalcCheck(DiffCalcDataArgs args) {
        DiffCalcResult result = new DiffCalcResult();
        List<String[]> items = new ArrayList<>(4);
        String passText = ResManager.loadKDString("通过", "DiffCalcEngine_0", "macc-sca-algox");
        String paramItem = ResManager.loadKDString("核算组织、成本账簿、核算期间", "DiffCalcEngine_1", "macc-sca-algox");
        // A missing range stops at once with only this item in the report, since the later queries
        // need all three ids.
        if (CadEmptyUtils.isEmpty(args.getOrgId()) || CadEmptyUtils.isEmpty(args.getCostaccountId())
                || CadEmptyUtils.isEmpty(args.getPeriodId())) {
            String msg = ResManager.loadKDString("核算组织、成本账簿或核算期间为空。", "DiffCalcEngine_2", "macc-sca-algox");
            result.addErrorMsg(msg);
            items.add(new String[] { paramItem, msg });
            writeCheckReport(args, items);
            return result;
        }
        items.add(new String[] { paramItem, passText });

        String calcResultItem = ResManager.loadKDString("本期成本计算结果", "DiffCalcEngine_3", "macc-sca-algox");
        // A missing calculation result is an error but the check goes on, so the report still
        // lists all three items.
        if (Boolean.TRUE.equals(QueryServiceHelper.exists(CALCRESULT, getCalcResultFilter(args, args.getPeriodId())))) {
            items.add(new String[] { calcResultItem, passText });
        } else {
            String msg = ResManager.loadKDString("当前期间没有成本计算结果，请先进行期末成本计算。", "DiffCalcEngine_4", "macc-sca-algox");
            result.addErrorMsg(msg);
            items.add(new String[] { calcResultItem, msg });
        }

        String allocStdItem = ResManager.loadKDString("差异分摊分配标准", "DiffCalcEngine_5", "macc-sca-algox");
        // No allocation standard is only a reminder, not an error.
        if (ProAllocStdHelper.getDiffProAllocStdMap(args.getOrgId(), args.getCostaccountId()).isEmpty()) {
            String msg = ResManager.loadKDString("没有已审核且生效的产品分配标准，部分完工的成本对象的差异不能分摊。", "DiffCalcEngine_6", "macc-sca-algox");
            result.addRemindMsg(msg);
            items.add(new String[] { allocStdItem, msg });
        } else {
            items.add(new String[] { allocStdItem, passText });
        }
        writeCheckReport(args, items);
        return result;
    }

    /**
     * 差异分摊计算：重算本期的差异分摊结果
     */
    public DiffCalcResult diffCalc(DiffCalcDataArgs args) {
        DiffCalcResult result = new DiffCalcResult();
        // Must run first: amount precision and default subelement id are stored on args, and the
        // default subelement is read in getEquivalentMap.
        initArgs(args);
        // Insertion-ordered maps keep query order, which is the order results are saved in.
        Map<Long, CostObjectHead> heads = new LinkedHashMap<>(16);
        Map<String, DiffLine> lines = new LinkedHashMap<>(64);
        loadCalcResult(args, heads, lines);
        // Opening differences need heads filled first, since only cost objects found this period
        // are read from last period.
        loadStartDiff(args, heads, lines);

        Map<Long, Map<Long, CalcResultObjectInfo>> infoMap = getCostObjectInfoMap(heads);
        Map<String, String> diffProAllocStdMap = ProAllocStdHelper.getDiffProAllocStdMap(args.getOrgId(), args.getCostaccountId());
        // Built after both loads so lines that exist only through opening differences also get
        // factors.
        Map<String, BigDecimal> equivalentMap = getEquivalentMap(args, lines.values());
        DebugInfoMsgHandler msgHandler = msg -> logger.info(msg);
        DiffAllocInCostCalcFunction function = new DiffAllocInCostCalcFunction(args, infoMap, diffProAllocStdMap,
                equivalentMap, msgHandler);
        RowMeta rowMeta = getAllocRowMeta();
        function.setSourceRowMeta(rowMeta);

        Set<Long> failCostCenters = new HashSet<>(16);
        Set<Long> failCostObjects = new HashSet<>(16);
        // Positions come from the same RowMeta given to the function, so reads match the fields it
        // fills.
        int compIdx = rowMeta.getFieldIndex("comadjustamt");
        int endIdx = rowMeta.getFieldIndex("endadjustamt");
        for (DiffLine line : lines.values()) {
            for (String[] diffItem : DIFF_ITEMS) {
                BigDecimal[] diffs = line.getDiffs(diffItem[0]);
                // A difference type with zero opening and current amounts has nothing to split;
                // its completed and ending parts stay zero.
                if (diffs[0].signum() == 0 && diffs[1].signum() == 0) {
                    continue;
                }
                // Values follow getAllocRowMeta's field order: cost object, cost center,
                // subelement dims[1], material dims[2], opening, current, and empty completed and
                // ending slots for the function to fill.
                RowX row = new RowX(new Object[] { line.costObjectId, line.costCenterId, line.dims[1], line.dims[2],
                        diffs[0], diffs[1], null, null });
                RowX allocRow = function.map(row);
                // A null part marks the line as failed; its cost object and cost center are
                // recorded and its completed and ending differences stay zero, but the line is
                // still saved.
                if (allocRow.get(compIdx) == null || allocRow.get(endIdx) == null) {
                    failCostCenters.add(line.costCenterId);
                    failCostObjects.add(line.costObjectId);
                    continue;
                }
                diffs[2] = allocRow.getBigDecimal(compIdx);
                diffs[3] = allocRow.getBigDecimal(endIdx);
            }
        }
        // All lines are saved, failed ones included.
        saveDiffCalcResult(args, heads, lines);

        Set<Long> costCenters = new HashSet<>(16);
        int successCoCount = 0;
        // A cost object counts as successful only if none of its lines failed, and a cost center
        // fails if any of its lines failed; e.g. center A with objects 1 and 2, where one line of
        // 2 fails, gives 1 successful object and A only in the failed count.
        for (CostObjectHead head : heads.values()) {
            costCenters.add(head.costCenterId);
            if (!failCostObjects.contains(head.costObjectId)) {
                successCoCount++;
            }
        }
        costCenters.removeAll(failCostCenters);
        result.setSuccessCoCount(successCoCount);
        result.setSuccessCcCount(costCenters.size());
        result.setFailCcCount(failCostCenters.size());
        if (!failCostCenters.isEmpty()) {
            result.addErrorMsg(ResManager.loadKDString("部分成本中心的差异分摊失败，详见任务记录。", "DiffCalcEngine_7", "macc-sca-algox"));
        }
        return result;
    }

    /**
     * 金额精度取币别精度；默认子要素取设为默认值的子要素
     */
    private void initArgs(DiffCalcDataArgs args) {
        // Precision changes only when a currency is given and has a precision; otherwise args
        // keeps its existing value.
        if (!CadEmptyUtils.isEmpty(args.getCurrencyId())) {
            DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "amtprecision",
                    new QFilter[] { new QFilter("id", "=", args.getCurrencyId()) });
            if (currency != null && currency.get("amtprecision") != null) {
                args.setAmtPrecision(currency.getInt("amtprecision"));
            }
        }
        if (args.getDefSubElementId() == null) {
            DynamicObject defSubElement = QueryServiceHelper.queryOne("cad_subelement", "id",
                    new QFilter[] { new QFilter("defaultvalue", "=", Boolean.TRUE) });
            // 0 is stored when no subelement is marked default; the null check keeps a
            // caller-supplied id.
            args.setDefSubElementId(defSubElement == null ? 0L : defSubElement.getLong("id"));
        }
    }

    private static QFilter[] getCalcResultFilter(DiffCalcDataArgs args, Long periodId) {
        // Returns a one-element array; loadStartDiff adds its cost object condition to element 0.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and(new QFilter("costaccount", "=", args.getCostaccountId()));
        filter.and(new QFilter("period", "=", periodId));
        return new QFilter[] { filter };
    }

    /**
     * 成本计算结果：合计行（caltype 5）给出成本对象的数量，在产、完工行（caltype 1~4，分项 datatype 2）按维度汇总标准金额和本期差异
     */
    private void loadCalcResult(DiffCalcDataArgs args, Map<Long, CostObjectHead> heads, Map<String, DiffLine> lines) {
        // Each entry field is aliased to its own name, e.g. ",entryentity.element element", so
        // rows are read by the plain names used below.
        StringBuilder fields = new StringBuilder(
                "costcenter,costobject,costobject.material product,costobject.bizstatus cobizstatus,currency,entryentity.caltype caltype,"
                        + "entryentity.datatype datatype");
        for (String dim : DIM_FIELDS) {
            fields.append(",entryentity.").append(dim).append(' ').append(dim);
        }
        for (int i = 0; i < PERIOD_PREFIXS.length; i++) {
            fields.append(",entryentity.").append(CALC_QTY_FIELDS[i]).append(' ').append(CALC_QTY_FIELDS[i]);
            fields.append(",entryentity.").append(CALC_AMT_FIELDS[i]).append(' ').append(CALC_AMT_FIELDS[i]);
        }
        for (String[] diffItem : DIFF_ITEMS) {
            fields.append(",entryentity.").append(diffItem[1]).append(' ').append(diffItem[1]);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(CALCRESULT, fields.toString(),
                getCalcResultFilter(args, args.getPeriodId()), null);
        for (DynamicObject row : rows) {
            long costObjectId = row.getLong("costobject");
            // A head is created for any row of the cost object, so a cost object whose rows are
            // all skipped below still gets a saved result with no entries.
            CostObjectHead head = heads.computeIfAbsent(costObjectId, k -> new CostObjectHead(row));
            String calType = row.getString("caltype");
            // The total row (caltype 5) sets the head quantities outright, so it wins whether it
            // arrives before or after the detail rows.
            if ("5".equals(calType)) {
                head.hasTotalRow = true;
                for (int i = 0; i < PERIOD_PREFIXS.length; i++) {
                    head.qtys[i] = nvl(row.getBigDecimal(CALC_QTY_FIELDS[i]));
                }
                continue;
            }
            // Only caltype 1 to 4 rows with datatype 2 feed lines; anything else is ignored.
            if ((!"1".equals(calType) && !"2".equals(calType) && !"3".equals(calType) && !"4".equals(calType))
                    || !"2".equals(row.getString("datatype"))) {
                continue;
            }
            Long[] dims = new Long[DIM_FIELDS.length];
            for (int i = 0; i < DIM_FIELDS.length; i++) {
                dims[i] = row.getLong(DIM_FIELDS[i]);
            }
            // Rows sharing cost center, cost object and all five dimensions are summed into one
            // line.
            DiffLine line = lines.computeIfAbsent(DiffLine.key(head.costCenterId, costObjectId, dims),
                    k -> new DiffLine(head.costCenterId, costObjectId, dims));
            for (int i = 0; i < PERIOD_PREFIXS.length; i++) {
                BigDecimal qty = nvl(row.getBigDecimal(CALC_QTY_FIELDS[i]));
                line.qtys[i] = line.qtys[i].add(qty);
                line.amts[i] = line.amts[i].add(nvl(row.getBigDecimal(CALC_AMT_FIELDS[i])));
                // Until a total row is seen, each head quantity is the largest on any detail row,
                // e.g. completed quantities 10 and 12 give 12.
                if (!head.hasTotalRow && qty.compareTo(head.qtys[i]) > 0) {
                    head.qtys[i] = qty;
                }
            }
            for (String[] diffItem : DIFF_ITEMS) {
                BigDecimal[] diffs = line.getDiffs(diffItem[0]);
                // Current differences (index 1) come from the calculation entries; opening ones
                // (index 0) are added in loadStartDiff.
                diffs[1] = diffs[1].add(nvl(row.getBigDecimal(diffItem[1])));
            }
        }
    }

    /**
     * 期初差异：上期差异分摊结果中本期仍在计算的成本对象的期末差异
     */
    private void loadStartDiff(DiffCalcDataArgs args, Map<Long, CostObjectHead> heads, Map<String, DiffLine> lines) {
        // A previous period id of 0 means there is none, and with no heads there are no cost
        // objects for the in filter, so nothing is read.
        long prePeriodId = PeriodHelper.getPrePeriodId(args.getPeriodId());
        if (prePeriodId == 0L || heads.isEmpty()) {
            return;
        }
        StringBuilder fields = new StringBuilder("costcenter,costobject");
        for (String dim : DIM_FIELDS) {
            fields.append(",entryentity.").append(dim).append(' ').append(dim);
        }
        for (String[] diffItem : DIFF_ITEMS) {
            // Reads each type's ending amount, e.g. endorddiff, aliased to the same name.
            fields.append(",entryentity.end").append(diffItem[0]).append(" end").append(diffItem[0]);
        }
        QFilter[] filters = getCalcResultFilter(args, prePeriodId);
        filters[0].and(new QFilter("costobject", "in", heads.keySet()));
        for (DynamicObject row : QueryServiceHelper.query(DIFFCALCRESULT, fields.toString(), filters, null)) {
            long costCenterId = row.getLong("costcenter");
            long costObjectId = row.getLong("costobject");
            Long[] dims = new Long[DIM_FIELDS.length];
            for (int i = 0; i < DIM_FIELDS.length; i++) {
                dims[i] = row.getLong(DIM_FIELDS[i]);
            }
            // A line found only in last period is created with zero quantities and amounts; it is
            // still allocated and saved under its cost object.
            DiffLine line = lines.computeIfAbsent(DiffLine.key(costCenterId, costObjectId, dims),
                    k -> new DiffLine(costCenterId, costObjectId, dims));
            for (String[] diffItem : DIFF_ITEMS) {
                BigDecimal[] diffs = line.getDiffs(diffItem[0]);
                diffs[0] = diffs[0].add(nvl(row.getBigDecimal("end" + diffItem[0])));
            }
        }
    }

    /**
     * 成本对象的核算信息：每个成本对象作为主产品，完工数量、期末在产数量取自成本计算结果
     */
    private Map<Long, Map<Long, CalcResultObjectInfo>> getCostObjectInfoMap(Map<Long, CostObjectHead> heads) {
        Map<Long, Map<Long, CalcResultObjectInfo>> infoMap = new HashMap<>(heads.size());
        for (CostObjectHead head : heads.values()) {
            // Each cost object is put in its own group with itself as the only product.
            CalcResultObjectInfo info = new CalcResultObjectInfo();
            info.setCostObjectId(head.costObjectId);
            info.setCostCenterId(head.costCenterId);
            info.setMaterialId(head.productId);
            info.setBizStatus(CadEmptyUtils.isEmpty(head.bizStatus) ? "A" : head.bizStatus);
            info.setProductType("C");
            info.addStartQty(head.qtys[0]);
            info.addFinishQty(head.qtys[2]);
            // 期末在产=期初+投入-完工，投入按期末+完工-期初记入
            info.addPlanQty(head.qtys[3].add(head.qtys[2]).subtract(head.qtys[0]));
            Map<Long, CalcResultObjectInfo> group = new HashMap<>(2);
            group.put(head.costObjectId, info);
            infoMap.put(head.costObjectId, group);
        }
        return infoMap;
    }

    /**
     * 差异分摊约当系数（sca_equivalent 已审核），键为 成本中心id@成本对象id@子要素id；未按子要素维护的系数适用于该成本对象的所有子要素
     */
    private Map<String, BigDecimal> getEquivalentMap(DiffCalcDataArgs args, Iterable<DiffLine> lines) {
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and(new QFilter("costaccount", "=", args.getCostaccountId()));
        filter.and(new QFilter("period", "=", args.getPeriodId()));
        filter.and(new QFilter("billstatus", "=", "C"));
        DynamicObject[] bills = BusinessDataServiceHelper.load("sca_equivalent",
                "entryentity.costcenter,entryentity.costobject,entryentity.diffcalctotalvalen,entryentity.totalvalen,entryentity.entryentitydetail.subelement",
                new QFilter[] { filter });
        Map<String, BigDecimal> equivalentMap = new HashMap<>(16);
        Map<String, BigDecimal> allSubElementMap = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // The difference-allocation factor is preferred; a null or zero one falls back to
                // the total factor, and an entry where both are null is skipped, while a zero
                // total factor is kept.
                BigDecimal value = entry.getBigDecimal("diffcalctotalvalen");
                if (value == null || value.signum() == 0) {
                    value = entry.getBigDecimal("totalvalen");
                }
                if (value == null) {
                    continue;
                }
                String prefix = getId(entry.get("costcenter")) + "@" + getId(entry.get("costobject")) + "@";
                DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentitydetail");
                // An entry without subelement details is stored under the prefix alone as the
                // factor for every subelement of that cost object; for the same key a later bill
                // overwrites an earlier one.
                if (details.isEmpty()) {
                    allSubElementMap.put(prefix, value);
                }
                for (DynamicObject detail : details) {
                    equivalentMap.put(prefix + getId(detail.get("subelement")), value);
                }
            }
        }
        // Copies the catch-all factor to each line's exact key only where no subelement factor
        // exists; an empty subelement uses the default, e.g. prefix 1@2@ with 0.5, line subelement
        // 0 and default 9 gives 1@2@9 -> 0.5.
        for (DiffLine line : lines) {
            String prefix = line.costCenterId + "@" + line.costObjectId + "@";
            BigDecimal value = allSubElementMap.get(prefix);
            Long subElementId = CadEmptyUtils.isEmpty(line.dims[1]) ? args.getDefSubElementId() : line.dims[1];
            if (value != null && !equivalentMap.containsKey(prefix + subElementId)) {
                equivalentMap.put(prefix + subElementId, value);
            }
        }
        return equivalentMap;
    }

    private static long getId(Object value) {
        // Accepts a loaded reference or a raw id; null gives 0, and any other non-number type
        // throws ClassCastException.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? 0L : ((Number) value).longValue();
    }

    private static RowMeta getAllocRowMeta() {
        // The order must match the RowX built in diffCalc, which passes values by position.
        return new RowMeta(new Field[] { new Field("costobject", DataType.LongType), new Field("costcenter", DataType.LongType),
                new Field("subelement", DataType.LongType), new Field("material", DataType.LongType),
                new Field("startadjustamt", DataType.BigDecimalType), new Field("curadjustamt", DataType.BigDecimalType),
                new Field("comadjustamt", DataType.BigDecimalType), new Field("endadjustamt", DataType.BigDecimalType) });
    }

    /**
     * 删除本期原有的差异分摊结果，按成本对象写入新的结果
     */
    private void saveDiffCalcResult(DiffCalcDataArgs args, Map<Long, CostObjectHead> heads, Map<String, DiffLine> lines) {
        // Deletes every result of the period for this org and account first, so cost objects
        // absent this period lose their old results.
        DeleteServiceHelper.delete(DIFFCALCRESULT, getCalcResultFilter(args, args.getPeriodId()));
        Map<Long, DynamicObject> results = new LinkedHashMap<>(heads.size());
        for (CostObjectHead head : heads.values()) {
            DynamicObject result = BusinessDataServiceHelper.newDynamicObject(DIFFCALCRESULT);
            result.set("org_id", args.getOrgId());
            result.set("costaccount_id", args.getCostaccountId());
            result.set("period_id", args.getPeriodId());
            // Falls back to the cost object's own currency when no currency is given.
            result.set("currency_id", CadEmptyUtils.isEmpty(args.getCurrencyId()) ? head.currencyId : args.getCurrencyId());
            result.set("costcenter_id", head.costCenterId);
            result.set("costobject_id", head.costObjectId);
            result.set("entryproduct_id", head.productId);
            result.set("bizstatus", head.bizStatus);
            for (int i = 0; i < PERIOD_PREFIXS.length; i++) {
                result.set(PERIOD_PREFIXS[i] + "qtys", head.qtys[i]);
            }
            // Total quantity is opening plus current input, e.g. 5 + 25 = 30.
            result.set("totalqtys", head.qtys[0].add(head.qtys[1]));
            results.put(head.costObjectId, result);
        }
        for (DiffLine line : lines.values()) {
            DynamicObject result = results.get(line.costObjectId);
            // Lines whose cost object has no head are dropped.
            if (result == null) {
                continue;
            }
            DynamicObject entry = result.getDynamicObjectCollection("entryentity").addNew();
            for (int i = 0; i < DIM_FIELDS.length; i++) {
                entry.set(DIM_FIELDS[i] + "_id", line.dims[i] == null ? 0L : line.dims[i]);
            }
            // Actual amount per period starts at the standard amount and adds every difference
            // type, e.g. current amount 100, order difference 5 and standard cost update
            // difference -2 give 103.
            BigDecimal[] actAmts = new BigDecimal[PERIOD_PREFIXS.length];
            for (int i = 0; i < PERIOD_PREFIXS.length; i++) {
                entry.set(PERIOD_PREFIXS[i] + "qty", line.qtys[i]);
                entry.set(PERIOD_PREFIXS[i] + "amt", line.amts[i]);
                actAmts[i] = line.amts[i];
            }
            entry.set("totalqty", line.qtys[0].add(line.qtys[1]));
            entry.set("totalamt", line.amts[0].add(line.amts[1]));
            for (String[] diffItem : DIFF_ITEMS) {
                BigDecimal[] diffs = line.getDiffs(diffItem[0]);
                for (int i = 0; i < PERIOD_PREFIXS.length; i++) {
                    entry.set(PERIOD_PREFIXS[i] + diffItem[0], diffs[i]);
                    actAmts[i] = actAmts[i].add(diffs[i]);
                }
                // Like the quantity total, difference totals are opening plus current.
                entry.set("total" + diffItem[0], diffs[0].add(diffs[1]));
            }
            for (int i = 0; i < PERIOD_PREFIXS.length; i++) {
                entry.set(PERIOD_PREFIXS[i] + "actcostupamt", actAmts[i]);
            }
            entry.set("totalactcostupamt", actAmts[0].add(actAmts[1]));
        }
        // Nothing is saved when there were no heads, though the delete above still ran.
        if (!results.isEmpty()) {
            SaveServiceHelper.save(results.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * 检查报告（sca_restore_calcreport）：每个检查项一行，说明为检查结果
     */
    private void writeCheckReport(DiffCalcDataArgs args, List<String[]> items) {
        if (CadEmptyUtils.isEmpty(args.getCheckReportId())) {
            return;
        }
        DynamicObject report = BusinessDataServiceHelper.loadSingle(args.getCheckReportId(), "sca_restore_calcreport");
        if (report == null) {
            return;
        }
        DynamicObjectCollection entrys = report.getDynamicObjectCollection("entryentity");
        // Existing entries are cleared so a rerun replaces the report's items instead of
        // appending.
        entrys.clear();
        for (String[] item : items) {
            DynamicObject entry = entrys.addNew();
            entry.set("item", item[0]);
            entry.set("param", item[1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { report });
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 成本对象的表头信息和数量（期初、投入、完工、期末）
     */
    private static class CostObjectHead {
        private final long costCenterId;
        private final long costObjectId;
        private final long productId;
        private final long currencyId;
        private final String bizStatus;
        /**
         * Indexed as PERIOD_PREFIXS; filled from the total row, or from the largest detail
         * quantity when there is none.
         */
        private final BigDecimal[] qtys = { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
        /**
         * Set once a caltype 5 row is seen; stops detail rows from changing the quantities.
         */
        private boolean hasTotalRow;

        CostObjectHead(DynamicObject row) {
            this.costCenterId = row.getLong("costcenter");
            this.costObjectId = row.getLong("costobject");
            this.productId = row.getLong("product");
            this.currencyId = row.getLong("currency");
            this.bizStatus = row.getString("cobizstatus");
        }
    }

    /**
     * 一个维度上的数量、标准金额和各类差异（期初、投入、完工、期末）
     */
    private static class DiffLine {
        private final long costCenterId;
        private final long costObjectId;
        private final Long[] dims;
        private final BigDecimal[] qtys = { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
        private final BigDecimal[] amts = { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
        /**
         * Keyed by the result-field suffix from DIFF_ITEMS; each array is indexed as
         * PERIOD_PREFIXS, with opening and current loaded and completed and ending filled by
         * allocation.
         */
        private final Map<String, BigDecimal[]> diffs = new HashMap<>(4);

        DiffLine(long costCenterId, long costObjectId, Long[] dims) {
            this.costCenterId = costCenterId;
            this.costObjectId = costObjectId;
            this.dims = dims;
        }

        BigDecimal[] getDiffs(String diffItem) {
            // Creates a zero array on first use, so callers never get null for any difference
            // type.
            return diffs.computeIfAbsent(diffItem,
                    k -> new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO });
        }

        static String key(long costCenterId, long costObjectId, Long[] dims) {
            // Null dimensions count as 0, e.g. center 1, object 2 and dims {3, null, 5, null,
            // null} give 1@2@3@0@5@0@0.
            StringBuilder key = new StringBuilder().append(costCenterId).append('@').append(costObjectId);
            for (Long dim : dims) {
                key.append('@').append(dim == null ? 0L : dim);
            }
            return key.toString();
        }
    }
}
