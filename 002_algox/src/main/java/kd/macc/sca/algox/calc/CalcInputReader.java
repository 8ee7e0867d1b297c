/*
 * Reads the inputs for a standard cost calculation within one CalcScope. readCostObjects builds
 * the map of CostObjectCalc keyed by cost object id. readFinishQty, readStdCost, readBeginWip and
 * readMaterialAlloc then add quantities and per-subelement CostLine values to entries already in
 * that map, dropping rows for other cost objects, so they have to run after it. readMfgFeeAlloc
 * and readEquivalent return separate maps keyed by "id@id" strings, and readMaterialElements and
 * readElementOfSubElements return id lookups, for the caller to combine. Every read is a platform
 * query filtered by the scope; the reader keeps no other state.
 */
package kd.macc.sca.algox.calc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.wip.CalcMutexHelper;

/**
 * 读取成本计算的输入：计划产量、完工产量、标准成本卷算结果、材料分配、制造费用分配、约当系数、期初在产品
 */
public class CalcInputReader {

    /** 材料类成本要素（直接材料、半成品） */
    private static final Set<String> MAT_ELEMENT_TYPES = new HashSet<>(Arrays.asList("001", "002"));

    /**
     * Supplies org, cost account, periods, date bounds and the optional id filters; it is only
     * read here.
     */
    private final CalcScope scope;

    public CalcInputReader(CalcScope scope) {
        this.scope = scope;
    }

    /**
     * 范围内已审核计划产量单的成本对象，按成本对象汇总计划数量；已结算的成本对象按参数排除
     */
    public Map<Long, CostObjectCalc> readCostObjects() {
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("accountorg", "=", scope.getOrgId()));
        filters.add(new QFilter("billstatus", "=", "C"));
        // With no end date, planned output bills of any business date are included.
        if (scope.getEndDate() != null) {
            filters.add(new QFilter("bizdate", "<=", scope.getEndDate()));
        }
        // An empty id set means no restriction on that dimension, not "match nothing".
        if (!scope.getCostCenterIds().isEmpty()) {
            filters.add(new QFilter("costcenter", "in", scope.getCostCenterIds()));
        }
        if (!scope.getManuOrgIds().isEmpty()) {
            filters.add(new QFilter("manuorg", "in", scope.getManuOrgIds()));
        }
        if (!scope.getCostObjectIds().isEmpty()) {
            filters.add(new QFilter("costobject", "in", scope.getCostObjectIds()));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_plannedoutputbill",
                "costobject,costcenter,qty,closestatu,costobject.bizstatus cobizstatus,costobject.material material,"
                        + "costobject.producttype producttype,costobject.manuorg manuorg",
                filters.toArray(new QFilter[0]));
        // LinkedHashMap keeps the cost objects in query order for later processing.
        Map<Long, CostObjectCalc> result = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            long costObjectId = row.getLong("costobject");
            if (costObjectId == 0L) {
                continue;
            }
            // Business status B marks a settled cost object; it is dropped unless the scope asks
            // to include settled objects.
            if (!scope.isIncludSettledObject() && "B".equals(row.getString("cobizstatus"))) {
                continue;
            }
            // Several plan bills for one cost object merge into one entry. Plan quantities are
            // summed, while cost center, material, production org, product type and settled flag
            // take the last row's values.
            CostObjectCalc calc = result.computeIfAbsent(costObjectId, id -> new CostObjectCalc(id));
            calc.setCostCenterId(row.getLong("costcenter"));
            calc.setMaterialId(row.getLong("material"));
            calc.setManuOrgId(row.getLong("manuorg"));
            // A blank product type defaults to C.
            calc.setProductType(CadEmptyUtils.isEmpty(row.getString("producttype")) ? "C" : row.getString("producttype"));
            calc.setSettled("B".equals(row.getString("cobizstatus")));
            calc.setPlanQty(calc.getPlanQty().add(nvl(row.getBigDecimal("qty"))));
            // Closed only ever turns on, so one closed plan bill marks the whole cost object
            // closed.
            if (row.getBoolean("closestatu")) {
                calc.setClosed(true);
            }
        }
        return result;
    }

    /**
     * 已审核完工产量：本期（记账日期在期间内）和本期以前的完工数量
     */
    public void readFinishQty(Map<Long, CostObjectCalc> calcs) {
        if (calcs.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("org", "=", scope.getOrgId());
        filter.and(new QFilter("billstatus", "=", "C"));
        filter.and(new QFilter("entryentity.costobject", "in", calcs.keySet()));
        filter.and(new QFilter("bookdate", "<=", scope.getEndDate()));
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_factnedoutputbill",
                "bookdate,entryentity.costobject costobject,entryentity.qty qty", new QFilter[] { filter });
        for (DynamicObject row : rows) {
            CostObjectCalc calc = calcs.get(row.getLong("costobject"));
            if (calc == null) {
                continue;
            }
            // Rows dated before the period start go to the earlier-finished quantity; all others
            // go to this period. These include rows with no bookdate and all rows when there is no
            // begin date. For example, with begin 1 Mar, a bookdate of 28 Feb counts as earlier.
            if (scope.getBeginDate() != null && row.getDate("bookdate") != null && row.getDate("bookdate").before(scope.getBeginDate())) {
                calc.setFinishQtyBefore(calc.getFinishQtyBefore().add(nvl(row.getBigDecimal("qty"))));
            } else {
                calc.setFinishQty(calc.getFinishQty().add(nvl(row.getBigDecimal("qty"))));
            }
        }
    }

    /**
     * 产品单位标准成本：成本账簿成本类型下、期末有效的标准成本卷算结果，按子要素汇总（分录标准成本，没有时为用量×单价）
     */
    public void readStdCost(Map<Long, CostObjectCalc> calcs) {
        Set<Long> materialIds = new HashSet<>(16);
        calcs.values().forEach(c -> materialIds.add(c.getMaterialId()));
        if (materialIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("material", "in", materialIds);
        // The cost type comes from the cost account; when it is blank, the start standard cost
        // record for the account is used instead.
        String costTypeId = CalcMutexHelper.getCostTypeIdBy(scope.getCostAccountId());
        if (CadEmptyUtils.isEmpty(costTypeId)) {
            DynamicObject startCost = QueryServiceHelper.queryOne("sca_startstdcost", "entryentity.costtype costtype",
                    new QFilter[] { new QFilter("entryentity.costaccount", "=", scope.getCostAccountId()) });
            costTypeId = startCost == null ? null : startCost.getString("costtype");
        }
        // When no cost type is found (or it is 0), results of every cost type are candidates.
        if (!CadEmptyUtils.isEmpty(costTypeId) && !"0".equals(costTypeId)) {
            filter.and(new QFilter("costtype", "=", Long.valueOf(costTypeId)));
        }
        if (scope.getEndDate() != null) {
            filter.and(new QFilter("effectdate", "<=", scope.getEndDate()));
        }
        DynamicObjectCollection heads = QueryServiceHelper.query("cad_calceffectiveresult", "id,material",
                new QFilter[] { filter }, "effectdate desc");
        Map<Long, Long> resultByMaterial = new HashMap<>(16);
        for (DynamicObject head : heads) {
            // Heads are sorted newest effective date first, so putIfAbsent keeps the latest
            // effective result per material.
            resultByMaterial.putIfAbsent(head.getLong("material"), head.getLong("id"));
        }
        if (resultByMaterial.isEmpty()) {
            return;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_calceffectiveresult",
                "id,material,entryentity.element element,entryentity.subelement subelement,entryentity.qty qty,"
                        + "entryentity.price price,entryentity.stdprice stdprice",
                new QFilter[] { new QFilter("id", "in", resultByMaterial.values()) });
        Map<Long, Map<Long, BigDecimal>> stdBySubElement = new HashMap<>(16);
        Map<Long, Long> elementOfSub = new HashMap<>(16);
        for (DynamicObject row : rows) {
            long subElementId = row.getLong("subelement");
            // Entries with no subelement are skipped, because cost lines are keyed by subelement.
            if (subElementId == 0L) {
                continue;
            }
            BigDecimal unitCost = row.getBigDecimal("stdprice");
            // When the entry's standard cost is empty, qty × price is used instead; for example,
            // qty 2 × price 1.5 gives 3.
            if (CadEmptyUtils.isEmpty(unitCost)) {
                unitCost = nvl(row.getBigDecimal("qty")).multiply(nvl(row.getBigDecimal("price")));
            }
            // Entries with the same subelement on one material are added together into a single
            // unit cost.
            stdBySubElement.computeIfAbsent(row.getLong("material"), m -> new LinkedHashMap<>()).merge(subElementId, unitCost, BigDecimal::add);
            elementOfSub.put(subElementId, row.getLong("element"));
        }
        for (CostObjectCalc calc : calcs.values()) {
            Map<Long, BigDecimal> std = stdBySubElement.get(calc.getMaterialId());
            if (std == null) {
                continue;
            }
            for (Map.Entry<Long, BigDecimal> entry : std.entrySet()) {
                // Cost objects sharing a material receive the same standard unit costs.
                calc.line(entry.getKey(), elementOfSub.get(entry.getKey())).setStdUnitCost(entry.getValue());
            }
        }
    }

    /**
     * 期初在产品：上期计算结果的期末数；没有上期结果时取在产品成本初始化（标准金额为期初金额，差异金额计入累计差异）
     */
    public void readBeginWip(Map<Long, CostObjectCalc> calcs) {
        if (calcs.isEmpty()) {
            return;
        }
        Set<Long> withPrior = new HashSet<>(16);
        // A prior period id of 0 means there is no prior period, so every cost object falls back
        // to the WIP initialisation below.
        if (scope.getPrePeriodId() != 0L) {
            QFilter filter = new QFilter("org", "=", scope.getOrgId());
            filter.and(new QFilter("costaccount", "=", scope.getCostAccountId()));
            filter.and(new QFilter("period", "=", scope.getPrePeriodId()));
            filter.and(new QFilter("costobject", "in", calcs.keySet()));
            filter.and(new QFilter("entryentity.caltype", "in", new String[] { "1", "2" }));
            filter.and(new QFilter("entryentity.datatype", "=", "2"));
            DynamicObjectCollection rows = QueryServiceHelper.query("sca_calcresult",
                    "costobject,entryentity.element element,entryentity.subelement subelement,entryentity.pdendqty pdendqty,"
                            + "entryentity.pdendamount pdendamount",
                    new QFilter[] { filter });
            for (DynamicObject row : rows) {
                CostObjectCalc calc = calcs.get(row.getLong("costobject"));
                if (calc == null) {
                    continue;
                }
                withPrior.add(calc.getCostObjectId());
                // Start quantity is the largest pdendqty over the object's rows, not their sum,
                // while end amounts are summed per subelement.
                calc.setStartQty(calc.getStartQty().max(nvl(row.getBigDecimal("pdendqty"))));
                CostLine line = calc.line(row.getLong("subelement"), row.getLong("element"));
                line.setStartAmt(line.getStartAmt().add(nvl(row.getBigDecimal("pdendamount"))));
            }
        }
        // Only cost objects with no prior-period row at all fall back to initialisation, so the
        // two sources are never mixed for one object.
        Set<Long> initObjects = new HashSet<>(calcs.keySet());
        initObjects.removeAll(withPrior);
        if (initObjects.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("costaccount", "=", scope.getCostAccountId());
        filter.and(new QFilter("costobject", "in", initObjects));
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_wipcostinit",
                "id,costobject,initqty,entryentity.element element,entryentity.subelement subelement,"
                        + "entryentity.stdamt stdamt,entryentity.diffamt diffamt,entryentity.datatype datatype",
                new QFilter[] { filter });
        for (DynamicObject row : rows) {
            CostObjectCalc calc = calcs.get(row.getLong("costobject"));
            // Rows with datatype 1 are ignored.
            if (calc == null || "1".equals(row.getString("datatype"))) {
                continue;
            }
            // The initial quantity is set, not added, so each row overwrites it. Rows without a
            // subelement still supply it before they are skipped.
            calc.setStartQty(nvl(row.getBigDecimal("initqty")));
            if (row.getLong("subelement") == 0L) {
                continue;
            }
            CostLine line = calc.line(row.getLong("subelement"), row.getLong("element"));
            // The standard amount becomes the start amount, and the difference amount goes to the
            // line's initial difference.
            line.setStartAmt(line.getStartAmt().add(nvl(row.getBigDecimal("stdamt"))));
            line.setInitDiff(line.getInitDiff().add(nvl(row.getBigDecimal("diffamt"))));
        }
    }

    /**
     * 本期材料耗用：已分配的材料分配单分录金额，按成本对象、子要素汇总
     */
    public void readMaterialAlloc(Map<Long, CostObjectCalc> calcs) {
        if (calcs.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("org", "=", scope.getOrgId());
        filter.and(new QFilter("costaccount", "=", scope.getCostAccountId()));
        filter.and(new QFilter("period", "=", scope.getPeriodId()));
        // Bills with allocation status 0 are left out, which includes shared bills still waiting
        // for allocation in ScaMatAllocHelper.
        filter.and(new QFilter("allocstatus", "!=", "0"));
        filter.and(new QFilter("entryentity.costobejctentry", "in", calcs.keySet()));
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_matalloc",
                "entryentity.costobejctentry costobject,entryentity.elemententry element,entryentity.subelemententry subelement,"
                        + "entryentity.amount amount",
                new QFilter[] { filter });
        for (DynamicObject row : rows) {
            CostObjectCalc calc = calcs.get(row.getLong("costobject"));
            // Rows with no subelement have no cost line to add to, so they are skipped.
            if (calc == null || row.getLong("subelement") == 0L) {
                continue;
            }
            CostLine line = calc.line(row.getLong("subelement"), row.getLong("element"));
            line.setCurrAmt(line.getCurrAmt().add(nvl(row.getBigDecimal("amount"))));
        }
    }

    /**
     * 本期制造费用：已分配的制造费用分配单分录，按受益成本中心、子要素汇总
     */
    public Map<String, BigDecimal> readMfgFeeAlloc(Set<Long> costCenterIds) {
        Map<String, BigDecimal> fees = new LinkedHashMap<>(16);
        // An empty cost center set returns an empty map without querying.
        if (costCenterIds.isEmpty()) {
            return fees;
        }
        QFilter filter = new QFilter("org", "=", scope.getOrgId());
        filter.and(new QFilter("costaccount", "=", scope.getCostAccountId()));
        filter.and(new QFilter("period", "=", scope.getPeriodId()));
        filter.and(new QFilter("allocstatus", "!=", "0"));
        filter.and(new QFilter("entryentity.benefcostcenter", "in", costCenterIds));
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_mfgfeealloc",
                "entryentity.benefcostcenter costcenter,entryentity.subelement subelement,entryentity.allocamt allocamt",
                new QFilter[] { filter });
        for (DynamicObject row : rows) {
            if (row.getLong("subelement") == 0L) {
                continue;
            }
            // The key is "costCenterId@subElementId", for example "101@205", and amounts with the
            // same key are summed.
            fees.merge(row.getLong("costcenter") + "@" + row.getLong("subelement"), nvl(row.getBigDecimal("allocamt")), BigDecimal::add);
        }
        return fees;
    }

    /**
     * 在产品约当系数（期间的约当产量单，键 成本中心id@成本对象id）；没有时按 1 计
     */
    public Map<String, BigDecimal> readEquivalent(Map<Long, CostObjectCalc> calcs) {
        Map<String, BigDecimal> equivalents = new HashMap<>(16);
        if (calcs.isEmpty()) {
            return equivalents;
        }
        QFilter filter = new QFilter("org", "=", scope.getOrgId());
        filter.and(new QFilter("costaccount", "=", scope.getCostAccountId()));
        filter.and(new QFilter("period", "=", scope.getPeriodId()));
        filter.and(new QFilter("entryentity.costobject", "in", calcs.keySet()));
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_equivalent",
                "entryentity.costcenter costcenter,entryentity.costobject costobject,entryentity.totalvalen totalvalen",
                new QFilter[] { filter });
        for (DynamicObject row : rows) {
            // A null value is left out, so the caller's default applies. A later row with the same
            // key overwrites an earlier one.
            if (row.getBigDecimal("totalvalen") != null) {
                equivalents.put(row.getLong("costcenter") + "@" + row.getLong("costobject"), row.getBigDecimal("totalvalen"));
            }
        }
        return equivalents;
    }

    /**
     * 子要素所属成本要素是否为材料类（要素类型 001、002）
     */
    public Set<Long> readMaterialElements(Set<Long> elementIds) {
        // The input holds element ids, and the result is the subset whose type is 001 or 002.
        Set<Long> materialElements = new HashSet<>(8);
        if (elementIds.isEmpty()) {
            return materialElements;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_element", "id,type",
                new QFilter[] { new QFilter("id", "in", elementIds) });
        for (DynamicObject row : rows) {
            if (MAT_ELEMENT_TYPES.contains(row.getString("type"))) {
                materialElements.add(row.getLong("id"));
            }
        }
        return materialElements;
    }

    /**
     * 子要素对应的成本要素（子要素只出现在费用分配单上、没有标准成本时使用）
     */
    public Map<Long, Long> readElementOfSubElements(Set<Long> subElementIds) {
        Map<Long, Long> elements = new HashMap<>(8);
        if (subElementIds.isEmpty()) {
            return elements;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_elementdetail", "element,subelement",
                new QFilter[] { new QFilter("subelement", "in", subElementIds) });
        for (DynamicObject row : rows) {
            // When a subelement appears under several elements, the first row returned wins.
            elements.putIfAbsent(row.getLong("subelement"), row.getLong("element"));
        }
        return elements;
    }

    /**
     * Treats a missing value as zero so that sums and products never meet null.
     */
    static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
