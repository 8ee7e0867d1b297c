/*
 * Builds staged aca_calcresult documents from the work-in-progress initialization bills
 * (aca_wipcostinit) of an org's cost accounts, or deletes the results of the period before each
 * start period. insertOrUpdateCalcResultPeriodEndInfo is the entry point. getQtyAmount reads the
 * flattened bill rows through getCostInitInfo and folds them into one cost-object-level entry plus
 * one entry per material, element and sub-element. On the clear path, deletePrePeriodCalcResult
 * removes results by org, cost account and previous period. Otherwise newCalcResult groups the
 * entries per cost object, loads the cost objects once through getCostObjInfo and saves one result
 * per group, with setMaterialInfo filling the material fields of each row.
 */
package kd.macc.sca.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.enums.BillBaseEnum;

/**
 * 在产品上线时对期末信息进行的处理类
 */
public class AcaInitHelper {
    /**
     * The build path and the delete path both use this entity name, so they act on the same result
     * documents.
     */
    public static final String ENTITY_ACA_CALCRESULT = "aca_calcresult";
    private static final Log logger = LogFactory.getLog(AcaInitHelper.class);


    /**
     * 1.取初始化的成本账户和期初期间，
     * 2.查询aca_wipcostinit获取（在产品数量、在产品本期转出金额、在产品本期发生金额、在产品本期发生数量、在产品本期转出数量）
     * 3.清除或新增aca_calcresult
     *
     * @param orgId
     * @param costAccountIdAndStartPeriodMap 初始化的成本账户和期初期间
     * @param isClear                        是否清除
     */
    public static void insertOrUpdateCalcResultPeriodEndInfo(Long orgId, Map<Long, DynamicObject> costAccountIdAndStartPeriodMap, boolean isClear) {
        // 初始化的成本账户Id
        Set<Long> costAccountIds = costAccountIdAndStartPeriodMap.keySet();
        // Collects distinct period primary keys; two cost accounts that start in the same period
        // yield one id, which deletePrePeriodCalcResult later maps to its previous period.
        Set<Object> periodIds = costAccountIdAndStartPeriodMap.entrySet()
                .stream()
                .map(item->item.getValue().getPkValue())
                .collect(Collectors.toSet());

        // Built before the branch, but only newCalcResult reads it.
        Map<String, WipCostInitInfo> qtyAmountMap = getQtyAmount(orgId,costAccountIds);
        // 清除
        if (isClear){
            // Returning here means a clear call never creates results; rebuilding needs a second
            // call with isClear false.
            deletePrePeriodCalcResult(orgId,costAccountIds, periodIds);
            return;
        }
        // 新增计算结果
        newCalcResult(orgId, qtyAmountMap);
    }

    /**
     * 新增初始化信息
     *
     * @param orgId
     * @param qtyAmountMap
     */
    private static void newCalcResult(Long orgId, Map<String, WipCostInitInfo> qtyAmountMap) {
        // Values come out in the TreeMap's sorted key order, and constructWipCostInitInfoMap keeps
        // that order within each group.
        Collection<WipCostInitInfo> wipCostInitInfos = qtyAmountMap.values();
        // 构造成本对象维度下的所有数据
        Map<String, List<WipCostInitInfo>> wipCostInitInfoMap = constructWipCostInitInfoMap(wipCostInitInfos);

        // 获取成本对象
        Map<Object, DynamicObject> costObjMap = getCostObjInfo(wipCostInitInfos);

        List<DynamicObject> calcResultsForInsert = new ArrayList<>(10);

        // Each group, keyed by org, cost account, cost object and cost center, becomes one
        // calcresult document.
        for (Map.Entry<String, List<WipCostInitInfo>> entry : wipCostInitInfoMap.entrySet()) {
            List<WipCostInitInfo> wipCostInitInfoList = entry.getValue();
            if (CadEmptyUtils.isEmpty(wipCostInitInfoList)) {
                continue;
            }

            DynamicObject calcResult = BusinessDataServiceHelper.newDynamicObject(ENTITY_ACA_CALCRESULT);
            // get(0) is the group's cost-object-level entry. Its key in getQtyAmount is a prefix
            // of every detail key of the same cost object, so the TreeMap sorts it first and
            // grouping keeps that order. For example, "1@2@4@3" sorts before "1@2@4@3@9@5@6".
            long costAccountId = wipCostInitInfoList.get(0).getCostAccountId();
            long costObjId = wipCostInitInfoList.get(0).getCostObjId();

            // The result is dated to the period before the cost account's current period, which
            // matches the periods that deletePrePeriodCalcResult clears.
            DynamicObject periodObj = PeriodHelper.getCurrentPeriod(costAccountId);
            DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(periodObj.getPkValue());

            // 设置表头信息
            calcResult.set("billno", ID.genStringId());
            calcResult.set("org", orgId);
            calcResult.set("costobject", costObjId);  //成本对象
            calcResult.set("costaccount", costAccountId);
            calcResult.set("costcenter", wipCostInitInfoList.get(0).getCostCenterId()); // 成本中心

            // 成本账户当前期间的上一个会计期间
            calcResult.set("period", previousPeriod);
            calcResult.set("bizdate", TimeServiceHelper.now());
            calcResult.set("currency", wipCostInitInfoList.get(0).getCurrencyId());
            calcResult.set("billstatus", BillBaseEnum.BILL_STATUS_STAGED.getValue());
            calcResult.set("createtime", TimeServiceHelper.now());

            DynamicObjectCollection entryEntity = calcResult.getDynamicObjectCollection("entryentity");
            for (WipCostInitInfo wipCostInitInfo : wipCostInitInfoList) {
                // Each group holds exactly one entry flagged as cost-object level, so each result
                // gets one final-result row; the header-level totals written on it are read from
                // get(0), which is that same entry.
                if (wipCostInitInfo.isCostObjLevel()) {
                    // 最终计算结果行
                    DynamicObject finalResultRow = entryEntity.addNew();
                    finalResultRow.set("type", "finalResult"); // 成本结果
                    finalResultRow.set("relacostobject", costObjId);
                    finalResultRow.set("relaproducttype", "C");
                    // 设置在产品期末数量
                    finalResultRow.set("pdendqty",
                            wipCostInitInfoList.get(0).getInitQty());
                    // 设置在产品期末金额
                    finalResultRow.set("pdendamount",
                            wipCostInitInfoList.get(0).getInitAmount());
                    // 在产品本期转入数量
                    finalResultRow.set("yearpdsumqty",
                            wipCostInitInfoList.get(0).getYearInputQty());
                    // 在产品本期转入金额
                    finalResultRow.set("yearpdsumamount",
                            wipCostInitInfoList.get(0).getYearInputAmt());
                    //在产品本期转出数量(合格产出数量).
                    finalResultRow.set("yearsumcomqty",
                            wipCostInitInfoList.get(0).getYearFinishQty());
                    // 本期转出金额（完工产品成本总额）
                    finalResultRow.set("yearsumcomamount",
                            wipCostInitInfoList.get(0).getYearFinishAmt());


                    // Material, auxiliary property and BOM version come from the loaded cost
                    // object, not from the bill rows.
                    setMaterialInfo(costObjMap, wipCostInitInfoList.get(0), finalResultRow);
                    continue;
                }

                // 计算结果明细行
                DynamicObject detailRow = entryEntity.addNew();
                detailRow.set("type", "detail");
                detailRow.set("relacostobject", costObjId);
                detailRow.set("relaproducttype", "C");
                detailRow.set("submaterial", wipCostInitInfo.getSubMaterialId());

                // A sub-material id that CadEmptyUtils treats as empty marks the row as
                // manufacturing fee; any other id marks it as material fee.
                if (!CadEmptyUtils.isEmpty(Long.valueOf(wipCostInitInfo.getSubMaterialId()))) {
                    detailRow.set("feetype", "materialFee");
                } else {
                    detailRow.set("feetype", "mfgFee");
                }

                detailRow.set("submatversion", wipCostInitInfo.getSubMatVersionId());
                detailRow.set("subauxpty", wipCostInitInfo.getSubMatAuxPtyId());
                detailRow.set("element", wipCostInitInfo.getElementId());
                detailRow.set("subelement", wipCostInitInfo.getSubElementId());
                // subQty is the one detail quantity that getQtyAmount leaves nullable, so an empty
                // value is written as 0 here; subAmount already defaults to zero upstream.
                detailRow.set("pdendqty", CadEmptyUtils.isEmpty(wipCostInitInfo.getSubQty()) ? 0 : wipCostInitInfo.getSubQty());
                detailRow.set("pdendamount", wipCostInitInfo.getSubAmount());
                detailRow.set("yearpdsumqty", wipCostInitInfo.getMatYearInputQty());
                detailRow.set("yearpdsumamount", wipCostInitInfo.getMatYearInputAmt());
                detailRow.set("yearsumcomqty", wipCostInitInfo.getMatYearFinishQty());
                detailRow.set("yearsumcomamount", wipCostInitInfo.getMatYearFinishAmt());
                // Unit cost of this year's finished output, at scale 10 with rounding mode 4
                // (HALF_UP); the field is skipped when CadEmptyUtils reports the amount or the
                // quantity as empty. Example: 100 / 3 gives 33.3333333333.
                if (!CadEmptyUtils.isEmpty(wipCostInitInfo.getMatYearFinishAmt()) && !CadEmptyUtils.isEmpty(wipCostInitInfo.getMatYearFinishQty())) {
                    detailRow.set("yearsumcomunitcost", wipCostInitInfo.getMatYearFinishAmt().divide(wipCostInitInfo.getMatYearFinishQty(), 10, 4));
                }
                // Share of this material's finished quantity in the cost object's header finished
                // quantity, with the same scale and rounding. Example: 6 / 4 gives 1.5000000000.
                if (!CadEmptyUtils.isEmpty(wipCostInitInfo.getMatYearFinishQty()) && !CadEmptyUtils.isEmpty(wipCostInitInfoList.get(0).getYearFinishQty())) {
                    detailRow.set("yearsumcomuse", wipCostInitInfo.getMatYearFinishQty().divide(wipCostInitInfoList.get(0).getYearFinishQty(), 10, 4));
                }
                setMaterialInfo(costObjMap, wipCostInitInfo, detailRow);
            }
            calcResultsForInsert.add(calcResult);
        }

        // All results are saved in one batch, and the save is skipped when no group produced a
        // result.
        if (!CadEmptyUtils.isEmpty(calcResultsForInsert)) {
            SaveServiceHelper.save(calcResultsForInsert.toArray(new DynamicObject[0]));
        }
    }

    private static Map<Object, DynamicObject> getCostObjInfo(Collection<WipCostInitInfo> wipCostInitInfos) {
        // Distinct cost object ids across all entries, so each cost object is loaded once however
        // many detail rows refer to it.
        Set<Long> costObjIds = wipCostInitInfos.stream().map(item -> item.getCostObjId()).collect(Collectors.toSet());
        DynamicObject[] costObjects = BusinessDataServiceHelper.load(costObjIds.toArray(), MetadataServiceHelper.getDataEntityType("cad_costobject"));
        // Keyed by primary key; setMaterialInfo looks up each row by the entry's cost object id.
        return Arrays.stream(costObjects).collect(Collectors.toMap(e->e.getPkValue(),e->e));
    }

    /**
     * 构造wipCostInitInfo数据
     *
     * @param wipCostInitInfos
     * @return
     */
    private static Map<String, List<WipCostInitInfo>> constructWipCostInitInfoMap(Collection<WipCostInitInfo> wipCostInitInfos) {
        // Groups by org, cost account, cost object and cost center. The ids sit in a different
        // order than in getQtyAmount's key, but it is the same four ids, so each group holds one
        // cost-object-level entry and its details.
        Map<String, List<WipCostInitInfo>> wipCostInitMap = new HashMap<>(16);
        for (WipCostInitInfo wipCostInitInfo : wipCostInitInfos) {
            // 核算组织+成本账户+成本对象+成本中心
            long org = wipCostInitInfo.getOrgId();
            long costAccountId = wipCostInitInfo.getCostAccountId();
            long costObjId = wipCostInitInfo.getCostObjId();
            long costCenterId = wipCostInitInfo.getCostCenterId();

            String key = org + "@" + costAccountId + "@" + costObjId + "@" + costCenterId;
            List<WipCostInitInfo> wipCostInitInfoList = wipCostInitMap.get(key);
            // The first entry with a key starts a new list; later entries append, which preserves
            // iteration order.
            if (CadEmptyUtils.isEmpty(wipCostInitInfoList)) {
                wipCostInitInfoList = new ArrayList<>(10);
                wipCostInitInfoList.add(wipCostInitInfo);
                wipCostInitMap.put(key, wipCostInitInfoList);
            } else {
                wipCostInitInfoList.add(wipCostInitInfo);
            }
        }
        return wipCostInitMap;
    }

    /**
     * 设置所需的物料信息
     *
     * @param costObjMap
     * @param wipCostInitInfo
     * @param detailRow
     */
    private static void setMaterialInfo(Map<Object, DynamicObject> costObjMap, WipCostInitInfo wipCostInitInfo, DynamicObject detailRow) {
        DynamicObject costObj = costObjMap.get(wipCostInitInfo.getCostObjId());
        // A cost object that did not load leaves the row's material fields unset instead of
        // failing.
        if (costObj == null) {
            return;
        }

        // 物料
        detailRow.set("material", costObj.getDynamicObject("material"));
        // 辅助属性
        detailRow.set("auxpty", costObj.getDynamicObject("auxpty"));
        // BOM版本
        detailRow.set("matversion", costObj.getDynamicObject("bomversion"));
    }


    /**
     * 删除初始化期间的上一会计期间下的计算结果
     *
     * @param orgId
     * @param costAccountIds
     * @param periodIds
     */
    private static void deletePrePeriodCalcResult(Long orgId, Set<Long> costAccountIds, Set<Object> periodIds) {
        // 删除
        QFilter orgIdFilter = new QFilter("org", "=", orgId);
        // The delete needs all three conditions together: the org, the given cost accounts and the
        // previous periods.
        QFilter costAccountFilter = new QFilter("costaccount", "in", costAccountIds);

        List<DynamicObject> periodObjList = new ArrayList<>(10);

        // Each start period maps to its predecessor; start periods that have none are dropped.
        for (Object periodId : periodIds) {
            DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(periodId);
            if (previousPeriod != null) {
                periodObjList.add(previousPeriod);
            }
        }
        // When no previous period is found, the filter falls back to period 0, so the delete keeps
        // a period condition instead of matching every period of the accounts.
        QFilter periodIdFilter = new QFilter("period", "=", 0);
        if (!CadEmptyUtils.isEmpty(periodObjList)) {
            Set<Object> previousPeriodIds = periodObjList.stream().map(item -> item.getPkValue()).collect(Collectors.toSet());
            periodIdFilter = new QFilter("period", "in", previousPeriodIds);
        }

        QFilter[] filters = {orgIdFilter, costAccountFilter, periodIdFilter};
        // Deletes every document that matches the filters at once, with no per-document loading.
        DeleteServiceHelper.delete(ENTITY_ACA_CALCRESULT, filters);
    }


    private static Map<String, WipCostInitInfo> getQtyAmount(Long orgId,
                                                             Set<Long> costAccountIds) {

        // A TreeMap keeps the keys sorted; newCalcResult relies on that to find the
        // cost-object-level entry first in each group.
        Map<String, WipCostInitInfo> qtyAmountMap = new TreeMap<>();
        DataSet costInitInfo = getCostInitInfo(orgId, costAccountIds);
        // The finally block closes the DataSet even if building an entry throws.
        try {
        // Each row is one sub-entry row joined with its entry and header fields, so header values
        // repeat across the rows of the same cost object.
        for (Row row : costInitInfo) {
            long org = row.getLong("org");
            long costAccount = row.getLong("costaccount");
            long costCenter = row.getLong("costcenter");
            long costObject = row.getLong("costobject");
            long currencyId = row.getLong("currency");

            long subMateriel = row.getLong("submateriel");
            long subMatVersion = row.getLong("submatversion");
            long subMatAuxPty = row.getLong("subauxpty");
            long element = row.getLong("element");
            long subElement = row.getLong("subelement");

            // Most amounts and quantities default to zero when null; initAmt and subQty stay
            // nullable.
            BigDecimal amount = row.getBigDecimal("amount") == null ? BigDecimal.ZERO : row.getBigDecimal("amount");
            BigDecimal initQty = row.getBigDecimal("initqty") == null ? BigDecimal.ZERO : row.getBigDecimal("initqty");
            BigDecimal initAmt = row.getBigDecimal("initamt");
            BigDecimal subQty = row.getBigDecimal("subqty");
            BigDecimal subAmount = row.getBigDecimal("subamount") == null ? BigDecimal.ZERO : row.getBigDecimal("subamount");


            BigDecimal yearInputQty = row.getBigDecimal("yearinputqty") == null ? BigDecimal.ZERO : row.getBigDecimal("yearinputqty");
            BigDecimal yearInputAmt = row.getBigDecimal("yearinputamt") == null ? BigDecimal.ZERO : row.getBigDecimal("yearinputamt");
            BigDecimal yearFinishQty = row.getBigDecimal("yearfinishqty") == null ? BigDecimal.ZERO : row.getBigDecimal("yearfinishqty");
            BigDecimal yearFinishAmt = row.getBigDecimal("yearfinishamt") == null ? BigDecimal.ZERO : row.getBigDecimal("yearfinishamt");

            BigDecimal matYearInputQty = row.getBigDecimal("matyearinputqty") == null ? BigDecimal.ZERO : row.getBigDecimal("matyearinputqty");
            BigDecimal matYearInputAmt = row.getBigDecimal("matyearinputamt") == null ? BigDecimal.ZERO : row.getBigDecimal("matyearinputamt");
            BigDecimal matYearFinishQty = row.getBigDecimal("matyearfinishqty") == null ? BigDecimal.ZERO : row.getBigDecimal("matyearfinishqty");
            BigDecimal matYearFinishAmt = row.getBigDecimal("matyearfinishamt") == null ? BigDecimal.ZERO : row.getBigDecimal("matyearfinishamt");

            // 子要素类型不为001、002时，子分录金额为0则取父分录的金额
            String subEleType = row.getString("subeletype");
            // For sub-element types other than the two listed, a zero sub-entry amount falls back
            // to the entry-level amount. Example: matyearinputamt 0 with entry yearinputamt 50
            // gives 50.
            if (!"001".equals(subEleType) && !"002".equals(subEleType)) {
                if (BigDecimal.ZERO.compareTo(matYearInputAmt) == 0) {
                    matYearInputAmt = yearInputAmt;
                }
                if (BigDecimal.ZERO.compareTo(matYearFinishAmt) == 0) {
                    matYearFinishAmt = yearFinishAmt;
                }
                if (BigDecimal.ZERO.compareTo(subAmount) == 0) {
                    subAmount = amount;
                }
            }

            // 构造子分录的数据
            WipCostInitInfo wipCostInitInfoForMat =
                    new WipCostInitInfo.Builder().orgId(org).costObjId(costObject)
                            .costAccountId(costAccount).costCenterId(costCenter).currencyId(currencyId)
                            .yearFinishQty(yearFinishQty).yearFinishAmt(yearFinishAmt)
                            .yearInputQty(yearInputQty).yearInputAmt(yearInputAmt)
                            .subMaterialId(subMateriel)
                            .subMatVersionId(subMatVersion).subMatAuxPtyId(subMatAuxPty)
                            .elementId(element).subElementId(subElement).initQty(initQty)
                            .initAmount(initAmt)
                            .subQty(subQty).subAmount(subAmount).amount(amount)
                            .matYearInputQty(matYearInputQty).matYearInputAmt(matYearInputAmt)
                            .matYearFinishQty(matYearFinishQty).matYearFinishAmt(matYearFinishAmt)
                            .build();

            // <核算组织+成本账户+成本中心+成本对象> + <物料+要素+子要素>
            String costObjKey = org + "@" + costAccount + "@" + costCenter + "@" + costObject;
            // Detail key. A second row with the same key replaces the earlier detail entry, while
            // its amounts still add to the cost-object total below.
            String subMaterialKey = costObjKey + "@" + subMateriel + "@" + element + "@" + subElement;
            qtyAmountMap.put(subMaterialKey, wipCostInitInfoForMat);

            // Later rows of the same cost object add their material amounts to the cost-object
            // entry, then overwrite its year input and finish amounts with those running sums.
            // Example: rows with material input amounts 10 and 5 leave 15 in both fields. With a
            // single row, yearInputAmt keeps the entry-level value cloned from that row.
            if (qtyAmountMap.containsKey(costObjKey)) {
                WipCostInitInfo costWipInfo = qtyAmountMap.get(costObjKey);
                costWipInfo.setMatYearInputAmt(costWipInfo.getMatYearInputAmt().add(matYearInputAmt));
                costWipInfo.setMatYearFinishAmt(costWipInfo.getMatYearFinishAmt().add(matYearFinishAmt));
                costWipInfo.setYearInputAmt(costWipInfo.getMatYearInputAmt());
                costWipInfo.setYearFinishAmt(costWipInfo.getMatYearFinishAmt());
            } else {
                // If clone throws, an empty entry is flagged instead, so the cost-object key still
                // gets an entry.
                WipCostInitInfo wipCostInitInfoForCostObjLevel = new WipCostInitInfo.Builder().build();
                try {
                    // The first row of a cost object is copied as its cost-object-level entry, and
                    // that row's header quantities and material amounts become the starting
                    // totals.
                    wipCostInitInfoForCostObjLevel = wipCostInitInfoForMat.clone();
                } catch (CloneNotSupportedException e) {
                    logger.error(e);
                }
                wipCostInitInfoForCostObjLevel.setCostObjLevel(true);
                // 取对象分录的初始化数据
                qtyAmountMap.put(costObjKey, wipCostInitInfoForCostObjLevel);
            }
        }
        } finally {
            costInitInfo.close();
        }
        return qtyAmountMap;
    }

    /**
     * 从在产品初始化单据中获取在产品初始化数据
     *
     * @param orgId
     * @param costAccountIds
     * @return
     */
    private static DataSet getCostInitInfo(Long orgId, Set<Long> costAccountIds) {
        // The algo key names the query after this method.
        String algoKey = AcaInitHelper.class.getName() + ".getCostInitInfo";


        // Selects header, entry and sub-entry fields under aliases. getQtyAmount reads columns by
        // these alias names, such as submateriel, so renaming one here needs the same change
        // there.
        String selectFields =
                "org, " + "costaccount, " + "costcenter, " + "costobject, "
                        + "initqty, " + "initamt, " + "currency,"+"yearinputqty,"+"yearfinishqty,"

                        + "entryentity.element element," + "entryentity.subelement subelement,entryentity.subelement.type subeletype,"+"entryentity.amount amount,"+"entryentity.yearinputamt yearinputamt,"+"entryentity.yearfinishamt yearfinishamt,"
                        + "entryentity.subentryentity.submateriel submateriel, "
                        + "entryentity.subentryentity.submatversion submatversion, "
                        + "entryentity.subentryentity.subauxpty subauxpty,"
                        + "entryentity.subentryentity.subqty subqty,"
                        + "entryentity.subentryentity.subamount subamount,"
                        + "entryentity.subentryentity.matyearinputqty matyearinputqty,"
                        + "entryentity.subentryentity.matyearinputamt matyearinputamt,"
                        + "entryentity.subentryentity.matyearfinishqty matyearfinishqty,"
                        + "entryentity.subentryentity.matyearfinishamt matyearfinishamt";

        QFilter orgIdFilter = new QFilter("org", "=", orgId);
        QFilter costAccountIdsFilter = new QFilter("costaccount", "in", costAccountIds);
        QFilter[] filters = {orgIdFilter, costAccountIdsFilter};

        // Restricted to the given org and cost accounts. No ordering is requested; getQtyAmount
        // orders entries by key itself.
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "aca_wipcostinit",
                selectFields, filters, null, -1);
        return dataSet;
    }

}
