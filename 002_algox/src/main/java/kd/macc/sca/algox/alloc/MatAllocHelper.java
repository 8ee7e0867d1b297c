/*
 * Allocates the used quantity and amount of material allocation bills to cost objects and saves
 * each bill it manages to allocate. Both doAlloc entry points feed allocBill, which may first fill
 * the allocation standard and cost driver, then rebuilds the entries from custom cost driver data
 * for the bill's period. A plain driver reads quantities directly, while a compound driver's
 * formula is turned into postfix and evaluated by CostObjectCalculateFunction. Shares are split by
 * value with rounding remainders put on one entry, and the result records a reason per bill id.
 */
package kd.macc.sca.algox.alloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.alloc.function.CostObjectCalculateFunction;
import kd.macc.sca.algox.alloc.output.AllocResult;
import kd.macc.sca.algox.utils.ElementHelper;

/**
 * 材料耗用分配
 */
public class MatAllocHelper {

    private static final String ENTITY_MATALLOC = "sca_matalloc";

    /**
     * Each find() returns a number, with or without a decimal part, or one operator or bracket.
     * Any other character, spaces included, is skipped, so driver ids must be written as plain
     * digits.
     */
    private static final Pattern FORMULA_TOKEN = Pattern.compile("\\d+(\\.\\d+)?|[-+*/()]");

    /**
     * 按分配标准把材料耗用分配单的数量、金额分配到成本对象；结果按单据id记录失败原因
     */
    public static AllocResult doAlloc(Set<Long> matAllocBillIds) {
        AllocResult result = new AllocResult();
        // Null or empty input returns an empty result without loading anything.
        if (matAllocBillIds == null || matAllocBillIds.isEmpty()) {
            return result;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(matAllocBillIds.toArray(), 
                BusinessDataServiceHelper.newDynamicObject(ENTITY_MATALLOC).getDynamicObjectType());
        for (DynamicObject bill : bills) {
            // Bills loaded by id do not keep a chosen driver: a missing standard triggers a new
            // lookup.
            allocBill(bill, result, false);
        }
        return result;
    }

    /**
     * 分配一张材料耗用分配单（如编辑界面中调整了分配标准的单据）并保存
     */
    public static AllocResult doAlloc(DynamicObject matAllocBill) {
        AllocResult result = new AllocResult();
        // Unlike the id-based entry point, this keeps the driver already on the bill. On failure
        // the caller's object still carries whatever allocBill changed before it stopped.
        allocBill(matAllocBill, result, true);
        return result;
    }

    /**
     * 在期间内生效的自定义成本动因：生效日期不晚于期间结束日期，且失效日期晚于期间开始日期（在期初失效的旧版本不算）
     */
    public static QFilter getEffectDateFilter(long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate",
                new QFilter[] { new QFilter("id", "=", periodId) });
        if (period == null) {
            // With no period found there are no dates to compare, so a plain id condition is
            // returned in place of the date range.
            return new QFilter("id", "=", 0L);
        }
        // For a period from January 1 to 31, a version effective on January 31 still counts,
        // because the end bound is inclusive.
        QFilter filter = new QFilter("effectdate", "<=", period.getDate("enddate"));
        filter.and(new QFilter("expdate", ">", period.getDate("begindate")));
        return filter;
    }

    /**
     * 来源标准为空（如重新分配前已清空来源标准）时，按成本中心已审核的材料分配标准重新取得来源标准和分配标准（先取本物料的，
     * 再取不指定物料的）；取不到时沿用单据的分配标准，单据也没有分配标准则分配失败。keepCostDriver：沿用单据上已选的分配标准
     * （编辑界面中调整了分配标准的单据）。
     * 分配标准值：分配标准（成本动因）在期间内生效（生效状态为已生效或已失效）的自定义成本动因数据中本成本中心各成本对象的数量；
     * 复合成本动因按其公式由公式中各成本动因的这些数据算得；没有时用单据分录上已有的分配标准值。各行按 分配标准值/合计 分摊领用数量和金额，尾差计入分配标准值最大的行
     */
    private static void allocBill(DynamicObject bill, AllocResult result, boolean keepCostDriver) {
        String billId = bill.getString("id");
        boolean hasCostDriver = bill.getDynamicObject("costdriver") != null;
        // The lookup runs when no driver is set, or when a bill loaded by id has no standard. With
        // keepCostDriver true and a driver present, the lookup is skipped even if the standard is
        // empty.
        if (!hasCostDriver || (!keepCostDriver && bill.getDynamicObject("matallocstd") == null)) {
            DynamicObject std = ScaMatAllocHelper.getMatAllocStd(bill.getLong("org.id"), bill.getLong("costcenter.id"), bill.getLong("material.id"));
            if (std != null) {
                bill.set("matallocstd", std.getLong("id"));
                bill.set("costdriver", std.getLong("costdriver"));
            } else if (!hasCostDriver) {
                result.getReasonMap().put(billId, ResManager.loadKDString("没有符合的分配标准值。", "MatAllocHelper_1", "macc-sca-algox"));
                return;
            }
        }
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
        Map<Long, BigDecimal> driverValues = getDriverValues(bill);
        // Found driver values replace every entry, one per cost object, in the order the map first
        // met them. With no values, the existing entries are used as they are.
        if (!driverValues.isEmpty()) {
            entrys.clear();
            for (Map.Entry<Long, BigDecimal> value : driverValues.entrySet()) {
                DynamicObject entry = entrys.addNew();
                entry.set("costobejctentry", value.getKey());
                entry.set("allocvalue", value.getValue());
            }
        }
        BigDecimal total = BigDecimal.ZERO;
        int maxIndex = -1;
        BigDecimal maxVal = null;
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            BigDecimal val = entry.getBigDecimal("allocvalue");
            // One bad entry stops the whole bill, so no entry is split while another lacks a cost
            // object or a value.
            if (entry.get("costobejctentry") == null || val == null || val.signum() == 0) {
                result.getReasonMap().put(billId, ResManager.loadKDString("存在分配明细行次的所属成本核算对象为空或者分配标准值为0。", "MatAllocHelper_0", "macc-sca-algox"));
                return;
            }
            // Using <= lets a later entry win a tie, so with equal values the last of them takes
            // the rounding remainder.
            if (maxVal == null || maxVal.compareTo(val) <= 0) {
                maxVal = val;
                maxIndex = i;
            }
            total = total.add(val);
        }
        // Negative values are allowed, so the total can be zero even with entries, as with 5 and
        // -5. Dividing by that zero total below would throw.
        if (maxIndex < 0 || total.signum() == 0) {
            result.getReasonMap().put(billId, ResManager.loadKDString("没有符合的分配标准值。", "MatAllocHelper_1", "macc-sca-algox"));
            return;
        }
        int qtyPrecision = getQtyPrecision(bill);
        int amtPrecision = getAmtPrecision(bill);
        BigDecimal useQty = nvl(bill.getBigDecimal("useqty"));
        BigDecimal useAmount = nvl(bill.getBigDecimal("useamount"));
        // qtyDiff and amountDiff start at the full used figures and end as the rounding remainder.
        // Example: values 1, 1 and 1 with a used quantity of 10 at scale 0 give a rate of
        // 0.333333333333 each and shares of 3, so the third entry gets 3 + 1 = 4. An amount of 100
        // at scale 2 gives 33.33, 33.33 and 33.34.
        BigDecimal qtyDiff = useQty;
        BigDecimal amountDiff = useAmount;
        for (DynamicObject entry : entrys) {
            // The rate is rounded to 12 places before multiplying, so each share comes from the
            // rounded rate, not from value × used / total.
            BigDecimal rate = entry.getBigDecimal("allocvalue").divide(total, 12, RoundingMode.HALF_UP);
            BigDecimal qty = useQty.multiply(rate).setScale(qtyPrecision, RoundingMode.HALF_UP);
            BigDecimal amount = useAmount.multiply(rate).setScale(amtPrecision, RoundingMode.HALF_UP);
            entry.set("qty", qty);
            entry.set("amount", amount);
            entry.set("price", qty.signum() == 0 ? BigDecimal.ZERO : amount.divide(qty, 10, RoundingMode.HALF_UP));
            qtyDiff = qtyDiff.subtract(qty);
            amountDiff = amountDiff.subtract(amount);
        }
        DynamicObject maxEntry = entrys.get(maxIndex);
        maxEntry.set("qty", maxEntry.getBigDecimal("qty").add(qtyDiff));
        maxEntry.set("amount", maxEntry.getBigDecimal("amount").add(amountDiff));
        // After the adjustment, only the remainder entry's price is recomputed, and only when its
        // quantity is not zero.
        if (maxEntry.getBigDecimal("qty").signum() != 0) {
            maxEntry.set("price", maxEntry.getBigDecimal("amount").divide(maxEntry.getBigDecimal("qty"), 10, RoundingMode.HALF_UP));
        }
        // Elements are set after the split, when every entry is known to have a cost object.
        setElements(bill, entrys);
        bill.set("allocstatus", "1");
        bill.set("alloctype", "1");
        bill.set("usetype", "1");
        bill.set("allocatedate", new Date());
        bill.set("alloctor", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] { bill });
        result.getReasonMap().put(billId, "");
    }

    /**
     * 自定义成本动因数据：分配标准、核算组织、成本账簿、成本中心相同，且在单据期间内生效；键为分录行的成本对象id
     */
    private static Map<Long, BigDecimal> getDriverValues(DynamicObject bill) {
        // LinkedHashMap keeps cost objects in first-seen order, which becomes the order of the
        // rebuilt entries.
        Map<Long, BigDecimal> values = new LinkedHashMap<>(16);
        DynamicObject costDriver = bill.getDynamicObject("costdriver");
        DynamicObject period = bill.getDynamicObject("period");
        if (costDriver == null || period == null) {
            return values;
        }
        DynamicObject driver = QueryServiceHelper.queryOne("cad_costdriver", "iscomplexcd,formula",
                new QFilter[] { new QFilter("id", "=", costDriver.getLong("id")) });
        if (driver != null && driver.getBoolean("iscomplexcd")) {
            return getComplexDriverValues(bill, period.getLong("id"), driver.getString("formula"));
        }
        QFilter filter = new QFilter("costdriver", "=", costDriver.getLong("id"));
        filter.and(new QFilter("org", "=", bill.getLong("org.id")));
        filter.and(new QFilter("costaccount", "=", bill.getLong("costaccount.id")));
        filter.and(new QFilter("costcenter", "=", bill.getLong("costcenter.id")));
        filter.and(getEffectFilter(period.getLong("id")));
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_diycostdriver",
                "entryentity.costobject costobject,entryentity.entryqty entryqty", new QFilter[] { filter });
        for (DynamicObject row : rows) {
            long costObjectId = row.getLong("costobject");
            BigDecimal qty = nvl(row.getBigDecimal("entryqty"));
            // Rows without a cost object or with zero quantity are dropped. The rest are summed
            // per cost object, so two effective versions listing cost object 7 with 3 and 2 give
            // 5.
            if (costObjectId != 0L && qty.signum() != 0) {
                values.merge(costObjectId, qty, BigDecimal::add);
            }
        }
        return values;
    }

    /**
     * 复合成本动因：公式中的成本动因取期间内生效的自定义成本动因数据（物料组类的由 CostObjectCalculateFunction 按物料自取），
     * 经 CostObjectCalculateFunction 按公式计算；取计算结果中本成本中心各成本对象的值，键为成本对象id
     */
    private static Map<Long, BigDecimal> getComplexDriverValues(DynamicObject bill, long periodId, String formula) {
        Map<Long, BigDecimal> values = new LinkedHashMap<>(16);
        List<String> postfixExp = toPostfix(formula == null ? "" : formula);
        Set<Long> driverIds = new HashSet<>(16);
        for (String token : postfixExp) {
            // Tokens that isInteger accepts are taken as driver ids; operators are not queried.
            if (CostObjectCalculateFunction.isInteger(token)) {
                driverIds.add(Long.valueOf(token));
            }
        }
        if (driverIds.isEmpty()) {
            return values;
        }
        List<String> materialDrivers = new ArrayList<>(4);
        for (DynamicObject driver : QueryServiceHelper.query("cad_costdriver", "id,allocclass",
                new QFilter[] { new QFilter("id", "in", driverIds) })) {
            // Their ids go to the function as strings under the material key.
            if ("MATERIALGROUP".equals(driver.getString("allocclass"))) {
                materialDrivers.add(driver.getString("id"));
            }
        }
        long orgId = bill.getLong("org.id");
        long costAccountId = bill.getLong("costaccount.id");
        // Unlike the plain case, this query has no cost center condition. Rows of other cost
        // centers take part in the formula and are dropped only when collected.
        QFilter filter = new QFilter("costdriver", "in", driverIds);
        filter.and(new QFilter("org", "=", orgId));
        filter.and(new QFilter("costaccount", "=", costAccountId));
        filter.and(getEffectFilter(periodId));
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_diycostdriver", "org,costcenter,"
                + "entryentity.benefcostcenter benefcostcenter,entryentity.costobject costobject,"
                + "entryentity.costobject.material material,costdriver,entryentity.entryqty value", new QFilter[] { filter });
        // 同一动因、成本中心、受益成本中心、成本对象的数量合为一行
        Map<String, RowX> groupRows = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            // The key order must match the first six fields of rowMeta below, because the row is
            // filled by position and read by field index.
            Object[] keyValues = new Object[] { row.getLong("org"), row.getLong("costcenter"), row.getLong("benefcostcenter"),
                    row.getLong("costobject"), row.getLong("material"), row.getLong("costdriver") };
            String key = Arrays.toString(keyValues);
            RowX groupRow = groupRows.get(key);
            if (groupRow == null) {
                // One extra slot after the key holds the summed value. It starts empty, and nvl
                // turns that into zero on the first add.
                groupRow = new RowX(keyValues.length + 1);
                for (int i = 0; i < keyValues.length; i++) {
                    groupRow.set(i, keyValues[i]);
                }
                groupRows.put(key, groupRow);
            }
            groupRow.set(keyValues.length, nvl(groupRow.getBigDecimal(keyValues.length)).add(nvl(row.getBigDecimal("value"))));
        }
        // These keys are what CostObjectCalculateFunction receives: the postfix expression, the
        // material group driver ids, and the bill's org, cost account, period and app.
        Map<String, Object> param = new HashMap<>(8);
        param.put("exp", postfixExp);
        param.put("material", materialDrivers);
        param.put("orgId", orgId);
        param.put("costAccountId", costAccountId);
        param.put("periodId", periodId);
        param.put("appId", bill.getString("appnum"));
        RowMeta rowMeta = new RowMeta(new Field[] { new Field("org", DataType.LongType), new Field("costcenter", DataType.LongType),
                new Field("benefcostcenter", DataType.LongType), new Field("costobject", DataType.LongType),
                new Field("material", DataType.LongType), new Field("costdriver", DataType.LongType),
                new Field("value", DataType.BigDecimalType) });
        long costCenterId = bill.getLong("costcenter.id");
        new CostObjectCalculateFunction(rowMeta, param).reduce(groupRows.values(), new Collector() {
            @Override
            public void collect(RowX row) {
                Long costCenter = row.getLong(rowMeta.getFieldIndex("costcenter"));
                Long costObjectId = row.getLong(rowMeta.getFieldIndex("costobject"));
                BigDecimal value = row.getBigDecimal(rowMeta.getFieldIndex("value"));
                // costCenter is unboxed for the comparison, so equal ids match even as distinct
                // Long objects. Values for the same cost object are added together.
                if (costCenter != null && costCenter == costCenterId && costObjectId != null && costObjectId != 0L
                        && value != null && value.signum() != 0) {
                    values.merge(costObjectId, value, BigDecimal::add);
                }
            }
        });
        return values;
    }

    /**
     * 中缀公式（成本动因id、数字、加减乘除与括号）转为 CostObjectCalculateFunction 所用的后缀记号，如 "(1+2)*3" 为 1 2 + 3 *
     */
    private static List<String> toPostfix(String formula) {
        // Numbers go straight to the output; operators wait on the stack until a closing bracket
        // or an operator of lower or equal rank arrives.
        List<String> postfix = new ArrayList<>(16);
        Deque<String> operators = new ArrayDeque<>(8);
        Matcher matcher = FORMULA_TOKEN.matcher(formula);
        while (matcher.find()) {
            String token = matcher.group();
            if ("(".equals(token)) {
                operators.push(token);
            } else if (")".equals(token)) {
                while (!operators.isEmpty() && !"(".equals(operators.peek())) {
                    postfix.add(operators.pop());
                }
                // poll discards the matching opening bracket, and returns null instead of throwing
                // when none is left.
                operators.poll();
            } else if ("+-*/".contains(token)) {
                // Popping on equal rank makes operators left-associative: 1-2-3 becomes 1 2 - 3 -.
                // 1+2*3 becomes 1 2 3 * + because * outranks +.
                while (!operators.isEmpty() && !"(".equals(operators.peek())
                        && operatorRank(operators.peek()) >= operatorRank(token)) {
                    postfix.add(operators.pop());
                }
                operators.push(token);
            } else {
                postfix.add(token);
            }
        }
        while (!operators.isEmpty()) {
            postfix.add(operators.pop());
        }
        return postfix;
    }

    private static int operatorRank(String operator) {
        return "*".equals(operator) || "/".equals(operator) ? 2 : 1;
    }

    /**
     * 已生效过（生效状态为已生效或已失效）且生效期覆盖该期间的自定义成本动因
     */
    private static QFilter getEffectFilter(long periodId) {
        QFilter filter = new QFilter("effectstatus", "in", new String[] { "E", "F" });
        filter.and(getEffectDateFilter(periodId));
        return filter;
    }

    /**
     * 分配行的成本对象物料、成本要素和子要素
     */
    private static void setElements(DynamicObject bill, DynamicObjectCollection entrys) {
        Set<Long> costObjectIds = new HashSet<>(16);
        for (DynamicObject entry : entrys) {
            costObjectIds.add(entry.getDynamicObject("costobejctentry").getLong("id"));
        }
        // The bill's material is passed as its material, version and auxiliary property ids joined
        // by @.
        String subMatInfo = bill.getLong("material.id") + "@" + bill.getLong("matversion.id") + "@" + bill.getLong("auxpty.id");
        DynamicObject manuOrg = bill.getDynamicObject("manuorg");
        Map<String, String> elementInfos = ElementHelper.getElementInfos(costObjectIds, subMatInfo, bill.getDate("bizdate"),
                bill.getLong("costaccount.id"), bill.getLong("org.id"), manuOrg == null ? 0L : manuOrg.getLong("id"));
        for (DynamicObject entry : entrys) {
            DynamicObject costObject = entry.getDynamicObject("costobejctentry");
            entry.set("costobjectmat", costObject.get("material"));
            String elementInfo = elementInfos.get(String.valueOf(costObject.getLong("id")));
            // Cost objects with no element info keep whatever element fields the entry had. Found
            // info is read as element id, then subelement id, separated by @.
            if (elementInfo != null) {
                String[] elements = elementInfo.split("@");
                entry.set("elemententry", Long.valueOf(elements[0]));
                entry.set("subelemententry", Long.valueOf(elements[1]));
            }
        }
    }

    /**
     * The quantity scale comes from the base unit, then the unit, and is 10 when the bill has
     * neither.
     */
    private static int getQtyPrecision(DynamicObject bill) {
        DynamicObject unit = bill.getDynamicObject("baseunit");
        if (unit == null) {
            unit = bill.getDynamicObject("unit");
        }
        return unit == null ? 10 : unit.getInt("precision");
    }

    private static int getAmtPrecision(DynamicObject bill) {
        DynamicObject currency = bill.getDynamicObject("currency");
        // The amount scale falls back to 2 without a currency.
        return currency == null ? 2 : currency.getInt("amtprecision");
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
