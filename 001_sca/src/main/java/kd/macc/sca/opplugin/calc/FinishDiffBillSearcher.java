/*
 * Given a batch of cost confirmation bills, finds the finish settlement difference bills tied to
 * them and the cost adjustment bills tied to those difference bills, then caches the loaded bills
 * and the ID links between them in both directions. search drives the work: it clears all state,
 * groups the confirmations by a five-part header key, and loads difference bills through
 * loadFinishDiffBill. It then links each difference bill to one confirmation, falling back to the
 * header key when needed, and collects adjustment links both from difference bill entries and from
 * searchCostAdjustByFinishDiffIds. The getters hand out the live maps, so their contents change on
 * the next search or clear.
 */
package kd.macc.sca.opplugin.calc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.utils.PeriodHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

/**
 * 根据成本确认单查找关联的完工结算差异单，以及完工结算差异单关联的成本调整单
 * 缓存相互关联的ID
 */
public class FinishDiffBillSearcher {
    private static final Log LOG = LogFactory.getLog(FinishDiffBillSearcher.class);
    /**
     * Built lazily on first use and then reused for the life of the instance, so repeated loads
     * read only the listed fields.
     */
    private MainEntityType subFinishDiffBillType;
    private MainEntityType subCostAdjustType;
    /**
     * The three bill caches are keyed by primary key.
     */
    private Map<Long, DynamicObject> costConfirms = new HashMap<>();
    private Map<Long, DynamicObject> finishDiffBills = new HashMap<>();
    private Map<Long, DynamicObject> costAdjusts = new HashMap<>();
    /**
     * One confirmation can own many difference bills, while finishDiff2CostConfim holds exactly
     * one confirmation per difference bill and only for bills that could be matched.
     */
    private Map<Long, Set<Long>> costConfirm2FinishDiff = new HashMap<>();
    private Map<Long, Long> finishDiff2CostConfim = new HashMap<>();
    /**
     * Filled from two sources, the entry adjustbill field in search and the adjustment entry
     * source ID in searchCostAdjustByFinishDiffIds, with sets removing duplicates between them.
     */
    private Map<Long, Set<Long>> finishDiff2CostAdjust = new HashMap<>();
    private Map<Long, Set<Long>> costAdjust2FinishDiffs = new HashMap<>();

    public MainEntityType getSubFinishDiffBillType() {
        if (subFinishDiffBillType == null) {
            List<String> selectKeys = new ArrayList<>(8);
            selectKeys.add("id");
            selectKeys.add("billno");
            selectKeys.add("org");
            selectKeys.add("costaccount");
            selectKeys.add("period");
            selectKeys.add("costcenter");
            selectKeys.add("costobject");
            selectKeys.add("sourcebill");
            selectKeys.add("vouchernum");
            selectKeys.add("adjustbill");
            // The cast assumes the returned sub-type is a MainEntityType; the field list limits
            // which properties the later BusinessDataServiceHelper.load fills.
            subFinishDiffBillType = (MainEntityType) EntityMetadataCache.getSubDataEntityType(
                    "sca_finishdiffbill", selectKeys);
        }
        return subFinishDiffBillType;

    }

    public MainEntityType getSubCostAdjustType() {
        if (subCostAdjustType == null) {
            List<String> selectKeys = new ArrayList<>(8);
            selectKeys.add("id");
            selectKeys.add("billno");
            selectKeys.add("billstatus");
            selectKeys.add("isvoucher");
            selectKeys.add("vouchernum");
            subCostAdjustType = (MainEntityType) EntityMetadataCache.getSubDataEntityType(
                    "cal_costadjust_subentity", selectKeys);
        }
        return subCostAdjustType;
    }

    /**
     * Empties all seven maps but keeps the cached entity types; since getters return these same
     * map objects, callers holding them see them emptied too.
     */
    public void clear() {
        this.costConfirms.clear();
        this.finishDiffBills.clear();
        this.costAdjusts.clear();
        this.costConfirm2FinishDiff.clear();
        this.finishDiff2CostConfim.clear();
        this.finishDiff2CostAdjust.clear();
        this.costAdjust2FinishDiffs.clear();
    }

    /**
     * The array must hold at least one bill, because org, cost account and period for the calc
     * result lookup are read from dataEntities[0] only.
     */
    public void search(DynamicObject[] dataEntities) {
        clear();//先清空，确保干净
        Map<CostConfirm_HeaderKey, List<DynamicObject>> groupByCostObjects = new HashMap<>(dataEntities.length);
        Set<Long> costObjectIds = new HashSet<>(16);
        for (DynamicObject costConfirm : dataEntities) {
            /*
             * Step1: 缓存传入的成本确认单
             */
            this.costConfirms.put((Long) costConfirm.getPkValue(), costConfirm);
            /*
             * Step2：
             * 按组织+成本账簿+期间+成本中心+成本核算对象对成本确认单分组
             * 后续逐张处理的时候，找不到在这个结果集合找一下
             */
            CostConfirm_HeaderKey key = new CostConfirm_HeaderKey(
                    costConfirm.getLong("org.id"),
                    costConfirm.getLong("costaccount.id"),
                    costConfirm.getLong("period.id"),
                    costConfirm.getLong("costcenter.id"),
                    costConfirm.getLong("costobject.id")
            );
            // Confirmations sharing the same org, account, period, cost center and cost object end
            // up in one list, in input order, for the fallback match below.
            List<DynamicObject> list = groupByCostObjects.computeIfAbsent(key, s -> new ArrayList<>(1));
            list.add(costConfirm);
            costObjectIds.add(costConfirm.getLong("costobject.id"));
        }

        /*
         * Step3：
         * 按当期与上期取成本核算对象的关联计算结果信息，再读取完工结算差异单
         */
        DynamicObject costConfirm = dataEntities[0];
        long orgId = costConfirm.getLong("org.id");
        long costAccountId = costConfirm.getLong("costaccount.id");
        long periodId = costConfirm.getLong("period.id");
        // Keyed by main cost object, each inner map's keys are the related cost objects for the
        // current and previous period; loadFinishDiffBill uses them to widen the cost object
        // filter.
        Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCalcResultInfo
                = ScaCalcHelper.getMainJoinSideCalcResultInfo(
                orgId, costAccountId, periodId,
                PeriodHelper.getPrePeriodId(periodId),
                costObjectIds
        );
        DynamicObject[] finishDiffObjs = loadFinishDiffBill(dataEntities, mainJoinSideCalcResultInfo);
        // On this early return costConfirms is filled but every other map stays empty.
        if (finishDiffObjs.length == 0) {
            LOG.info(ResManager.loadKDString("没有取到符合条件的完工结算差异单", "FinishDiffBillSearcher_0",
                    "macc-sca-form", new Object[0]));
            return;
        }
        int nullAdjustCount = 0;
        for (DynamicObject finishdiffBill : finishDiffObjs) {
            Long finishdiffBillId = finishdiffBill.getLong("id");
            // 完工结算差异单缓存
            finishDiffBills.put(finishdiffBillId, finishdiffBill);
            Long srcCostConfirmId = finishdiffBill.getLong("sourcebill");
            // The fallback runs when sourcebill is null, zero, or names a confirmation outside
            // this batch; for example a difference bill with sourcebill 0 and the same five-part
            // key as confirmation A gets linked to A.
            if (srcCostConfirmId == null || Long.compare(0, srcCostConfirmId) == 0
                    || !costConfirms.containsKey(srcCostConfirmId)) {
                //完工结算差异表的源成本确认单号为空，或者在上游传入的成本确认单集合中，找不到与对应的ID的
                //这里根据组织+账簿+期间+成本中心+成本核算对象，再找一遍
                CostConfirm_HeaderKey key = new CostConfirm_HeaderKey(
                        finishdiffBill.getLong("org.id"),
                        finishdiffBill.getLong("costaccount.id"),
                        finishdiffBill.getLong("period.id"),
                        finishdiffBill.getLong("costcenter.id"),
                        finishdiffBill.getLong("costobject.id")
                );
                List<DynamicObject> srcCostConfirms = groupByCostObjects.get(key);
                // A difference bill found only through a related cost object has a different key
                // and lands here, so it stays in finishDiffBills but gets no confirmation link and
                // its entries are not scanned.
                if (srcCostConfirms == null || srcCostConfirms.isEmpty()) {
                    //缓存中也没有找到合适的，忽略。
                    continue;
                }
                String billno = finishdiffBill.getString("billno");
                LOG.warn(String.format(ResManager.loadKDString(
                        "完工结算差异单【%s】根据源单内码字段值(%s)没有找到源头成本确认单"
                                + "，自动根据账簿+期间+成本核算对象组合匹配了一张成本确认单",
                        "FinishDiffBillSearcher_1", "macc-sca-form", new Object[0]),
                        billno, srcCostConfirmId));

                // When several confirmations share the key, the first one passed in is chosen.
                srcCostConfirmId = (Long) srcCostConfirms.get(0).getPkValue();
            }
            finishDiff2CostConfim.put(finishdiffBillId, srcCostConfirmId);
            Set<Long> finishDiffIdSet = costConfirm2FinishDiff.computeIfAbsent(srcCostConfirmId, s -> new HashSet<>(1));
            finishDiffIdSet.add(finishdiffBillId);

            // Each entry with a non-zero adjustbill adds the link in both directions; null or zero
            // entries only raise the warning counter.
            DynamicObjectCollection rows = finishdiffBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : rows) {
                // 记录分录关联的成本调整单
                Long adjustBillId = row.getLong("adjustbill");
                if (adjustBillId != null && Long.compare(0, adjustBillId) != 0) {
                    Set<Long> srcFinishDiffIdSet =
                            costAdjust2FinishDiffs.computeIfAbsent(adjustBillId, s -> new HashSet<>(1));
                    srcFinishDiffIdSet.add(finishdiffBillId);
                    Set<Long> costAdjustIdSet = finishDiff2CostAdjust.computeIfAbsent(finishdiffBillId,
                            s -> new HashSet<>(10));
                    costAdjustIdSet.add(adjustBillId);
                } else {
                    nullAdjustCount++;
                }
            }
        }

        if (nullAdjustCount > 0) {
            LOG.warn(String.format(ResManager.loadKDString(
                    "传入%s张成本确认单，共读取了%s张完工结算差异单，其中%s行没有记录关联的成本调整单内码",
                    "FinishDiffBillSearcher_2", "macc-sca-form", new Object[0]),
                    costConfirms.size(), finishDiffBills.size(), nullAdjustCount));
        }
        /*
         * Step4：
         * 到成本调整单分录中根据源单内码再找一下关联的成本调整单
         */
        searchCostAdjustByFinishDiffIds(finishDiffObjs);

        // Adjustment bills are loaded only when at least one link exists, using the IDs gathered
        // from both link sources.
        if (!costAdjust2FinishDiffs.isEmpty()) {
            DynamicObject[] costAdjustObjs
                    = BusinessDataServiceHelper.load(
                    costAdjust2FinishDiffs.keySet().toArray(),
                    getSubCostAdjustType());
            for (DynamicObject costAdjustObj : costAdjustObjs) {
                costAdjusts.put((Long) costAdjustObj.getPkValue(), costAdjustObj);
            }
        }
        LOG.info(String.format(ResManager.loadKDString(
                "传入%s张成本确认单，共读取了%s张完工结算差异单，匹配上了%s张。"
                        + "共读取了%s张成本调整单，匹配上了%s张",
                "FinishDiffBillSearcher_3", "macc-sca-form", new Object[0]),
                costConfirms.size(),
                finishDiffBills.size(), finishDiff2CostConfim.size(),
                costAdjusts.size(), costAdjust2FinishDiffs.size()));
    }

    public Map<Long, DynamicObject> getCostConfirms() {
        return costConfirms;
    }

    public Map<Long, DynamicObject> getFinishDiffBills() {
        return finishDiffBills;
    }

    public Map<Long, DynamicObject> getCostAdjusts() {
        return costAdjusts;
    }

    public Map<Long, Set<Long>> getCostConfirm2FinishDiff() {
        return costConfirm2FinishDiff;
    }

    public Map<Long, Long> getFinishDiff2CostConfim() {
        return finishDiff2CostConfim;
    }

    public Map<Long, Set<Long>> getFinishDiff2CostAdjust() {
        return finishDiff2CostAdjust;
    }

    /**
     * @return 为兼容旧的写法，每个成本调整单只取其中一个关联的完工结算差异单
     * @see #getCostAdjust2FinishDiffs()
     * @deprecated 一个成本调整单可能关联多个完工结算差异单，一对一关系不成立
     */
    @Deprecated
    public Map<Long, Long> getCostAdjust2FinishDiff() {
        // Builds a new map on each call and takes whichever ID the HashSet iterator yields first,
        // so with several difference bills the chosen one follows hash order, not insertion order.
        Map<Long, Long> costAdjust2FinishDiff = new HashMap<>(this.costAdjust2FinishDiffs.size());
        for (Map.Entry<Long, Set<Long>> entry : this.costAdjust2FinishDiffs.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                costAdjust2FinishDiff.put(entry.getKey(), entry.getValue().iterator().next());
            }
        }
        return costAdjust2FinishDiff;
    }

    /**
     * 一个成本调整单可能关联多个完工结算差异单
     *
     * @return costAdjust2FinishDiffs
     */
    public Map<Long, Set<Long>> getCostAdjust2FinishDiffs() {
        return costAdjust2FinishDiffs;
    }

    /**
     * Resolves in two hops, adjustment to difference bills to confirmations; returns an empty set
     * for an unknown ID, and difference bills without a confirmation link are dropped.
     */
    public Set<Long> getCostConfirmIdByCostAdjustId(Long costAdjustId) {
        Set<Long> costConfirmIds = new HashSet<>();
        Set<Long> srcFinishDiffIds = this.getCostAdjust2FinishDiffs().get(costAdjustId);
        if (srcFinishDiffIds != null) {
            for (Long finishDiffId : srcFinishDiffIds) {
                Long costConfirmId = this.getFinishDiff2CostConfim().get(finishDiffId);
                if (costConfirmId != null) {
                    costConfirmIds.add(costConfirmId);
                }
            }
        }
        return costConfirmIds;
    }

    /**
     * Returns the union of two ID queries, one by account, period and cost object and one by
     * source confirmation ID, then loads the full bills with the narrowed sub-type.
     */
    private DynamicObject[] loadFinishDiffBill(DynamicObject[] costConfirms,
                                               Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCalcResultInfo) {
        if (costConfirms == null || costConfirms.length == 0) {
            return new DynamicObject[0];
        }
        /*
         * Step1：
         * 根据成本确认单，构造 成本账簿+期间+成本核算对象 过滤条件，将完工结算差异单都取出来
         */
        Set<Long> costConfirmIds = new HashSet<>(costConfirms.length);
        // Small initial capacities fit a batch that usually shares one period and few accounts;
        // the sets grow as needed.
        Set<Long> costAccountIds = new HashSet<>(2);
        Set<Long> periodIds = new HashSet<>(1);
        Set<Long> costObjectIds = new HashSet<>(costConfirms.length);
        for (DynamicObject costConfirm : costConfirms) {
            costConfirmIds.add((Long) costConfirm.getPkValue());
            costAccountIds.add(costConfirm.getLong("costaccount.id"));
            periodIds.add(costConfirm.getLong("period.id"));

            long costObjectId = costConfirm.getLong("costobject.id");
            //有关联计算结果时，取其关联的全部成本核算对象
            if (mainJoinSideCalcResultInfo.containsKey(costObjectId)) {
                costObjectIds.addAll(mainJoinSideCalcResultInfo.get(costObjectId).keySet());
            } else {
                costObjectIds.add(costObjectId);
            }
        }
        // Each field is filtered independently, so the match is a cross product: with accounts {1,
        // 2} and cost objects {10, 20}, account 2 with object 10 also matches even if no
        // confirmation had that pair.
        QFilter costAccountIdQF = new QFilter("costaccount", "in", costAccountIds);
        QFilter periodIdQF = new QFilter("period", "in", periodIds);
        QFilter costObjectIdQF = new QFilter("costobject", "in", costObjectIds);
        QFilter[] qf = new QFilter[]{costAccountIdQF, periodIdQF, costObjectIdQF};
        // The filter text is built only for the log message below.
        StringBuilder sbFilters = new StringBuilder();
        for (QFilter filter : qf) {
            sbFilters.append("\r\n ").append(filter.toString());
        }
        Set<Long> finishDiffIds = new HashSet<>();
        //查询完工结算差异单
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".loadFinishDiffBill1",
                "sca_finishdiffbill", "id", qf, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Column 0 is the single selected field, id.
                Long finishDiffId = row.getLong(0);
                finishDiffIds.add(finishDiffId);
            }
        }
        LOG.info(String.format(ResManager.loadKDString(
                "使用账簿+期间+成本核算对象读取完工结算差异单，共取出 %s 张单，取数条件：%s",
                "FinishDiffBillSearcher_4", "macc-sca-form", new Object[0]),
                finishDiffIds.size(), sbFilters.toString()));
        /*
         * Step2：
         * 构造源成本确认单内码字段是否在本范围内
         */
        QFilter srcIdsFilter = new QFilter("sourcebill", "in", costConfirmIds);
        /*
         * Step3：
         * 查询，用成本确认单Id在这个范围内作为结果集
         */
        int rowCount = 0;
        int addCount = 0;
        // This second query catches difference bills whose source confirmation is in the batch but
        // whose account, period or cost object fell outside the first filter.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".loadFinishDiffBill2",
                "sca_finishdiffbill", "id", new QFilter[]{srcIdsFilter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long finishDiffId = row.getLong(0);
                rowCount++;
                // Set.add returns false for IDs the first query already found, so addCount counts
                // only new ones; for example 5 rows with 3 already present gives rowCount 5 and
                // addCount 2.
                if (finishDiffIds.add(finishDiffId)) {
                    addCount++;
                }
            }
        }
        LOG.info(String.format(ResManager.loadKDString(
                "使用成本确认单内码(%s张)共搜索出完工结算差异单%s张，其中%s张是使用账簿+期间+成本核算对象没匹配到的，取数条件：%s",
                "FinishDiffBillSearcher_5", "macc-sca-form", new Object[0]),
                costConfirmIds.size(), rowCount, addCount, srcIdsFilter.toString()));

        // Skips the load call entirely when neither query found anything.
        return finishDiffIds.isEmpty() ? new DynamicObject[0]
                : BusinessDataServiceHelper.load(finishDiffIds.toArray(), getSubFinishDiffBillType());
    }

    /**
     * Searches adjustment bills from their side, matching entries whose source bill ID is one of
     * the loaded difference bills.
     */
    private void searchCostAdjustByFinishDiffIds(DynamicObject[] finishDiffObjs) {
        if (finishDiffObjs == null || finishDiffObjs.length == 0) {
            return;
        }
        Set<Long> finishDiffIds = new HashSet<>(finishDiffObjs.length);
        for (DynamicObject obj : finishDiffObjs) {
            finishDiffIds.add((Long) obj.getPkValue());
        }
        // Filtering on an entry field means the query returns one row per matching entry, so the
        // same adjustment bill can appear several times; the sets below absorb the repeats.
        QFilter srcIdsFilter = new QFilter("entryentity.srcbillid", "in", finishDiffIds);
        int rowCount = 0;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                this.getClass().getName() + ".loadFinishDiffBill2",
                "cal_costadjust_subentity",
                "id, entryentity.srcbillid srcbillid ", new QFilter[]{srcIdsFilter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long adjustBillId = row.getLong("id");
                Long finishdiffBillId = row.getLong("srcbillid");
                // Rows with a null or zero source ID are ignored.
                if (finishdiffBillId != null && Long.compare(0, finishdiffBillId) != 0) {
                    Set<Long> costAdjustIdSet = finishDiff2CostAdjust.computeIfAbsent(finishdiffBillId,
                            s -> new HashSet<>(10));
                    // rowCount counts only difference-to-adjustment pairs not already recorded
                    // from entry adjustbill fields in search, so it counts links, not bills.
                    if (costAdjustIdSet.add(adjustBillId)) {
                        rowCount++;
                    }

                    Set<Long> srcFinishDiffIdSet =
                            costAdjust2FinishDiffs.computeIfAbsent(adjustBillId, s -> new HashSet<>(1));
                    // The reverse link is added whether or not the pair was new, which is harmless
                    // because the set ignores duplicates.
                    srcFinishDiffIdSet.add(finishdiffBillId);
                }
            }
        }
        // The warning is written only when this search added at least one link that the difference
        // bill entries did not already hold.
        if (rowCount > 0) {
            LOG.warn(String.format(ResManager.loadKDString(
                    "到成本确认单中根据源单内码搜索数据，额外搜索出关联的%s张成本确认单（这些成本确认单内码，没有反写到关联的完工结算差异单中）",
                    "FinishDiffBillSearcher_6", "macc-sca-form", new Object[0]),
                    rowCount));
        }
    }
}
