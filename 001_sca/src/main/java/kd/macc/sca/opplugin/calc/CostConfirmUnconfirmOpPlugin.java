/*
 * Reverses the confirmation of cost confirmation bills, and with it the bills and results that
 * confirmation produced. Before the transaction, the shared searcher links each confirmation bill
 * to its finish-difference bills and cost adjustment bills. Audited adjustments are then
 * unaudited, and any bill whose adjustments do not end in status "A" is dropped from the valid
 * entities. At transaction end the adjustments are deleted, and only bills whose adjustments are
 * gone go on. For those bills the plugin deletes the finish-difference bills, resets the bills to
 * "A", and moves joint-product differences back onto the main-product rows of the calc results. It
 * then resets the calc-result flags and the related cost-object status records.
 */
package kd.macc.sca.opplugin.calc;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CalcResultHelper;
import kd.macc.sca.algox.utils.PeriodHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.costcalc.ShareHelper;
import kd.macc.sca.common.costcalc.groupkey.MatFinalGroupKey;

/**
 * @Description: 成本确认单-反确认
 *
 */
public class CostConfirmUnconfirmOpPlugin extends AbstractOperationServicePlugIn
{

    private static final Log logger = LogFactory.getLog(CostConfirmUnconfirmOpPlugin.class);

    /**
     * One instance is shared by the validator built in onAddValidators and by both transaction
     * phases. Links the validator collects are reused later instead of being queried again.
     */
    private FinishDiffBillSearcher finishDiffBillSearcher;

    private CostConfirm_Object costObjectHelper;

    private CostConfirm_ChangeRecord changeRecordHelper;

    private CostConfirm_Object2Account object2AcountHelper;

    public CostConfirmUnconfirmOpPlugin()
    {
    }

    /**
     * Created lazily on first call; every later call returns the same instance, so the validator
     * and this plugin see the same collected links.
     */
    public FinishDiffBillSearcher getFinishDiffBillSearcher()
    {
        if (this.finishDiffBillSearcher == null)
        {
            this.finishDiffBillSearcher = new FinishDiffBillSearcher();
        }
        return this.finishDiffBillSearcher;
    }

    /**
     * Lazily created on first use and kept for the life of the plugin; endOperationTransaction
     * calls it to update cost-object status.
     */
    public CostConfirm_Object getCostObjectHelper()
    {
        if (this.costObjectHelper == null)
        {
            this.costObjectHelper = new CostConfirm_Object();
        }
        return this.costObjectHelper;
    }

    /**
     * Lazily created once; endOperationTransaction uses it to reset change records to status "A".
     */
    public CostConfirm_ChangeRecord getChangeRecordHelper()
    {
        if (this.changeRecordHelper == null)
        {
            this.changeRecordHelper = new CostConfirm_ChangeRecord();
        }
        return this.changeRecordHelper;
    }

    /**
     * Lazily created once; endOperationTransaction uses it to reset the cost-object-to-account
     * records.
     */
    public CostConfirm_Object2Account getObject2AcountHelper()
    {
        if (this.object2AcountHelper == null)
        {
            this.object2AcountHelper = new CostConfirm_Object2Account();
        }
        return this.object2AcountHelper;
    }

    /**
     * 准备业务属性
     * 
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e)
    {
        // These fields must be loaded onto the bills. endOperationTransaction reads org,
        // costaccount, period, srcbill and costobject from them, and updateBizStatus writes
        // bizstatus.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bizstatus");
        fieldKeys.add("costobject");
        fieldKeys.add("srcbill");
        fieldKeys.add("period");
        fieldKeys.add("org");
        fieldKeys.add("costaccount");
        fieldKeys.add("costcenter");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e)
    {
        super.onAddValidators(e);
        // The validator gets this plugin's searcher, so whatever the validator searches is still
        // there in beforeExecuteOperationTransaction and endOperationTransaction.
        CostUnConfirmPeriodValidator validator = new CostUnConfirmPeriodValidator();
        validator.setFinishDiffBillSearcher(this.getFinishDiffBillSearcher());
        e.getValidators().add(validator);
        logger.info("成本确认单反确认：开始");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e)
    {
        super.beforeExecuteOperationTransaction(e);
        FinishDiffBillSearcher billSearcher = this.getFinishDiffBillSearcher();
        // The search runs only when the searcher holds no confirmation bills yet. If the validator
        // has already filled it, the same links are reused and no second query is made.
        if (billSearcher.getCostConfirms().isEmpty())
        {
            billSearcher.search(e.getDataEntities());
        }
        // Clearing and refilling the same list removes, in place, the bills whose adjustments
        // could not be unaudited. The rest of the operation then works only on the bills that
        // remain.
        List<ExtendedDataEntity> successDataEntities = this.unauditCostAudit(e.getValidExtDataEntities());
        e.getValidExtDataEntities().clear();
        e.getValidExtDataEntities().addAll(successDataEntities);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e)
    {
        FinishDiffBillSearcher billSearcher = this.getFinishDiffBillSearcher();
        // Adjustments are deleted first. Only bills whose linked adjustments are all gone come
        // back, and every later step works on that reduced array.
        DynamicObject[] successObjs = this.deleteCostAudit(e.getDataEntities());
        // If no bill survives the delete, nothing else is touched: no finish-difference bill, calc
        // result or status is changed.
        if (successObjs.length == 0)
        {
            return;
        }
        List<Object> calcResultIds = new ArrayList<>(successObjs.length);
        Set<Long> costConfirmIds = new HashSet<>(successObjs.length);
        Set<Long> finishDiffIds = new HashSet<>(successObjs.length);
        Set<Long> costObjectIds = new HashSet<>(successObjs.length);
        // Org, cost account and period come from the first bill where each value is not empty.
        // Later bills' values for these fields are not read.
        Long orgId = null;
        Long costAccountId = null;
        Long periodId = null;
        for(DynamicObject dataEntity : successObjs){
            if (CadEmptyUtils.isEmpty(orgId))
                orgId = dataEntity.getLong("org.id");
            if (CadEmptyUtils.isEmpty(costAccountId))
                costAccountId = dataEntity.getLong("costaccount.id");
            if (CadEmptyUtils.isEmpty(periodId))
                periodId = dataEntity.getLong("period.id");
            Long costConfirmId = (Long) dataEntity.getPkValue();
            costConfirmIds.add(costConfirmId);
            // srcbill holds the calc result id; unMainJoinShare loads these ids as sca_calcresult
            // and the later flag updates use them.
            Long calcResultId = dataEntity.getLong("srcbill");
            calcResultIds.add(calcResultId);

            // A bill with no finish-difference bills has no entry in this map, hence the null
            // check.
            Set<Long> set = billSearcher.getCostConfirm2FinishDiff().get(costConfirmId);
            if (set != null)
            {
                finishDiffIds.addAll(set);
            }
            Long costObjectId = dataEntity.getLong("costobject.id");
            costObjectIds.add(costObjectId);
        }
        // Deletes every finish-difference bill linked to a surviving confirmation bill, collected
        // across the whole batch.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sca_finishdiffbill"), finishDiffIds.toArray());
        this.updateBizStatus(successObjs);

        // Looks up main, joint and side product info per cost object for this period and the
        // previous one. The same map is used by unMainJoinShare and by all three status helpers.
        Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCalcResultInfo = ScaCalcHelper.getMainJoinSideCalcResultInfo(orgId, costAccountId, periodId, PeriodHelper.getPrePeriodId(periodId), costObjectIds);
        this.unMainJoinShare(calcResultIds, mainJoinSideCalcResultInfo);
        // 更新差异标识为 2
        CalcResultHelper.updateDiff(calcResultIds, "2");
        // 监听数据同步
        Set<Long> confirmObject = new HashSet<>(10);
        // Keyed by cost account id, each value holds the cost object ids that still have another
        // confirmed bill in that account.
        Map<Long, Set<Long>> confirmObjAcct = new HashMap<>(10);
        // Collects the cost objects that still have other confirmed bills outside this batch. The
        // results go to the status helpers together with the target status "A".
        this.getConfirmBill(costConfirmIds, costObjectIds, confirmObject, confirmObjAcct);

        this.getCostObjectHelper().updateStatus(successObjs, mainJoinSideCalcResultInfo,"A", confirmObject);
        this.getObject2AcountHelper().updateStatus(successObjs, mainJoinSideCalcResultInfo,"A", confirmObjAcct);
        this.getChangeRecordHelper().updateStatus(successObjs, mainJoinSideCalcResultInfo,"A");
        // 核算结果 BizStatus
        CalcResultHelper.updateBizStatus(calcResultIds, "A");
        logger.info(String.format("反确认成功 %s 张", successObjs.length));
    }

    // 把联产品行上的完工差异合并回主产品行
    private void unMainJoinShare(List<Object> calcResultIds,
        Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCalcResultInfo)
    {
        // Loads the full calc results named by the bills' srcbill values, including their entry
        // rows, so the rows can be changed and saved.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("sca_calcresult");
        DynamicObject[] calcResults = BusinessDataServiceHelper.load(calcResultIds.toArray(new Object[0]), type);
        if (!CadEmptyUtils.isEmpty(calcResults))
        {
            for (DynamicObject calcResult : calcResults)
            {
                long costObjectId = calcResult.getLong("costobject.id");
                Map<Long, CalcResultObjectInfo> objectInfoMap = mainJoinSideCalcResultInfo.get(costObjectId);
                // Only calc results whose cost object has joint products are reworked; all others
                // are saved unchanged.
                if (objectInfoMap != null && ShareHelper.existsJoinPro(objectInfoMap))
                {
                    long orgId = calcResult.getLong("org.id");
                    long costAccountId = calcResult.getLong("costaccount.id");
                    long costCenterId = calcResult.getLong("costcenter.id");
                    DynamicObjectCollection entryEntitys = calcResult.getDynamicObjectCollection("entryentity");
                    // sumMap holds the caltype "5" total rows and groupMap holds the caltype "3"
                    // and "4" detail rows, both keyed by the full set of row dimensions.
                    Map<MatFinalGroupKey, DynamicObject> sumMap = Maps.newHashMapWithExpectedSize(16);
                    Map<MatFinalGroupKey, DynamicObject> groupMap = Maps.newHashMapWithExpectedSize(
                            Math.max(entryEntitys.size() - 2, 0));
                    for (DynamicObject entryEntity : entryEntitys)
                    {
                        String calType = entryEntity.getString("caltype");
                        // The key joins the calc result's org, account, center and cost object
                        // with the row's dimensions. If two rows of the same caltype group share a
                        // key, the later row replaces the earlier one in its map.
                        MatFinalGroupKey key = new MatFinalGroupKey(orgId, costAccountId, costCenterId, costObjectId,
                                entryEntity.getLong("obj.id"), entryEntity.getString("producttype"),
                                entryEntity.getLong("resource.id"), entryEntity.getString("costlevel"),
                                entryEntity.getString("calcbasis"), entryEntity.getLong("element.id"),
                                entryEntity.getLong("subelement.id"), entryEntity.getLong("material.id"),
                                entryEntity.getLong("auxpty.id"), entryEntity.getLong("matversion.id"),
                                entryEntity.getString("datatype"), entryEntity.getString("difftype"));
                        if ("3".equals(calType) || "4".equals(calType))
                        {
                            groupMap.put(key, entryEntity);
                        }
                        if ("5".equals(calType))
                        {
                            sumMap.put(key, entryEntity);
                        }
                    }
                    for (Map.Entry<MatFinalGroupKey, DynamicObject> groupMapEntry : groupMap.entrySet())
                    {
                        MatFinalGroupKey key = groupMapEntry.getKey();
                        DynamicObject mainRow = groupMapEntry.getValue();
                        String productType = key.getProductType();
                        BigDecimal mainDiffAmt = mainRow.getBigDecimal("diff");
                        BigDecimal mainDiffQty = mainRow.getBigDecimal("diffqty");
                        // Only rows with product type "C" are treated as main rows; other detail
                        // rows keep their values here.
                        if ("C".equals(productType))
                        {
                            // Merging happens only when the cost object has a joint product finish
                            // and the main row has a non-zero difference amount or quantity.
                            // Otherwise the row is written back with its own values.
                            if (ShareHelper.existsJoinFin(objectInfoMap) && (BigDecimal.ZERO.compareTo(mainDiffAmt) != 0
                                    || BigDecimal.ZERO.compareTo(mainDiffQty) != 0))
                            {
                                logger.info("成本核算对象:{}存在联产品完工需要重新整合完工差异", costObjectId);
                                // This is the same map as objectInfoMap, fetched again by cost
                                // object id.
                                Map<Long, CalcResultObjectInfo> objInfoMap = mainJoinSideCalcResultInfo.get(costObjectId);
                                for (Map.Entry<Long, CalcResultObjectInfo> entry : objInfoMap.entrySet())
                                {
                                    CalcResultObjectInfo objectInfo = entry.getValue();
                                    // Entries with product type "A" are the joint products whose
                                    // differences are pulled back into this main row.
                                    if ("A".equals(objectInfo.getProductType()))
                                    {
                                        long joinObj = objectInfo.getCostObjectId();
                                        // The joint row's key matches the main row's key in every
                                        // field except two. Its obj is the joint cost object and
                                        // its product type is "A".
                                        MatFinalGroupKey joinKey = new MatFinalGroupKey(key.getOrgId(),
                                                key.getCostAccountId(), key.getCostCenterid(), key.getCostObjectId(),
                                                joinObj, "A", key.getResourceId(), key.getCostLevel(),
                                                key.getCalcBasis(), key.getElementId(), key.getSubelementId(),
                                                key.getMaterialId(), key.getAuxptyId(), key.getMatVersionId(),
                                                key.getDataType(), key.getDiffType());
                                        // The joint row's difference joins the running main
                                        // totals, and the joint row is set to zero. With a main
                                        // diff of 100 and a joint diff of 30, mainDiffAmt becomes
                                        // 130 and the joint row becomes 0; a second joint row of
                                        // 20 would bring it to 150.
                                        if (groupMap.containsKey(joinKey))
                                        {
                                            DynamicObject joinRow = groupMap.get(joinKey);
                                            BigDecimal joinDiffAmt = joinRow.getBigDecimal("diff");
                                            BigDecimal joinDiffQty = joinRow.getBigDecimal("diffqty");
                                            mainDiffAmt = mainDiffAmt.add(joinDiffAmt);
                                            mainDiffQty = mainDiffQty.add(joinDiffQty);
                                            joinRow.set("diff", BigDecimal.ZERO);
                                            joinRow.set("diffqty", BigDecimal.ZERO);
                                            // The joint key's total row loses what its detail row
                                            // gave up, so that total stays equal to the sum of its
                                            // details.
                                            if (sumMap.containsKey(joinKey))
                                            {
                                                DynamicObject joinSum = sumMap.get(joinKey);
                                                joinSum.set("diffqty",
                                                        joinSum.getBigDecimal("diffqty").subtract(joinDiffQty));
                                                joinSum.set("diff", joinSum.getBigDecimal("diff").subtract(joinDiffAmt));
                                            }
                                            if (sumMap.containsKey(key))
                                            {
                                                DynamicObject mainSum = sumMap.get(key);
                                                // The total row for the current key gains this
                                                // joined row's values.
                                                // With a diff of 500 and a joined diff of 30, its
                                                // diff becomes 530. Each further joined row
                                                // adds to this value.
                                                mainSum.set("diffqty",
                                                        mainSum.getBigDecimal("diffqty").add(joinDiffQty));
                                                mainSum.set("diff",
                                                        mainSum.getBigDecimal("diff").add(joinDiffAmt));
                                            }
                                            // Skips the "not found" log below; the log line is
                                            // reached only when no detail row matches the joint
                                            // key.
                                            continue;
                                        }
                                        logger.info("主产品key：{}未找到对应的联产品key：{}行", key, joinKey);
                                    }
                                }
                            }
                            // Writes the accumulated totals back onto the main row. When nothing
                            // was merged, the row's own values are written again unchanged.
                            mainRow.set("diffqty", mainDiffQty);
                            mainRow.set("diff", mainDiffAmt);
                        }
                    }
                }
            }
        }
        // Saves every loaded calc result in one call, including those that were not changed.
        SaveServiceHelper.save(calcResults);
    }

    public void onReturnOperation(ReturnOperationArgs e)
    {
        logger.info("成本确认单反确认：结束");
    }

    // 反审核所有关联的成本调整单
    @SuppressWarnings("unchecked")
    private List<ExtendedDataEntity> unauditCostAudit(List<ExtendedDataEntity> dataEntities)
    {
        FinishDiffBillSearcher billSearcher = this.getFinishDiffBillSearcher();
        // allCostAdjustIds gathers every linked adjustment, and costAdjustIds only those in status
        // "C". Only the latter are sent to unaudit, but all of them are checked afterwards.
        Set<Long> allCostAdjustIds = new HashSet<>();
        Set<Long> costAdjustIds = new HashSet<>();
        for (ExtendedDataEntity dataEntity : dataEntities)
        {
            Long costConfirmId = (Long) dataEntity.getDataEntity().getPkValue();
            Set<Long> finishDiffIdSet = billSearcher.getCostConfirm2FinishDiff().get(costConfirmId);
            if (finishDiffIdSet != null)
            {
                for (Long finishDiffId : finishDiffIdSet)
                {
                    Set<Long> set = billSearcher.getFinishDiff2CostAdjust().get(finishDiffId);
                    if (set != null)
                    {
                        allCostAdjustIds.addAll(set);
                        for (Long costAdjustId : set)
                        {
                            // 过滤：仅已审核的成本调整单参与反审核
                            DynamicObject obj = billSearcher.getCostAdjusts().get(costAdjustId);
                            // An adjustment missing from the searcher's cache is never sent to
                            // unaudit, though it is still checked afterwards.
                            if (obj != null && StringUtils.equals("C", obj.getString("billstatus")))
                            {
                                costAdjustIds.add(costAdjustId);
                            }
                        }
                    }
                }
            }
        }

        // With nothing in status "C", no unaudit runs and every input entity is returned in a new
        // list.
        if (costAdjustIds.isEmpty())
        {
            // 仅当不为空时输出日志，不需要反审核
            if (!allCostAdjustIds.isEmpty())
            {
                logger.info(String.format("找到了关联的%s张成本调整单，均不是已审核状态，无需反审核。",
                        allCostAdjustIds.size()));
            }
            return new ArrayList<>(dataEntities);
        }

        // These option variables are passed to the cal_costadjust_subentity unaudit operation;
        // their effect lies in that operation.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("diffAlloc", "true");
        // The whole set is unaudited in a single call. Per-bill success is judged by the status
        // query that follows, not by this result.
        OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit", "cal_costadjust_subentity",
                costAdjustIds.toArray(), option);
        logger.info(String.format("反审核成本调整单%s张，成功%s张",
                costAdjustIds.size(), unauditResult.getSuccessPkIds().size()));

        Map<Long, Set<Long>> failCostConfirmIds = new HashMap<>();
        // Re-reads every linked adjustment, not just the ones sent to unaudit. Any adjustment
        // whose status is not "A" now counts as a failure, even one that was in neither "C" nor
        // "A" before.
        QFilter adjustidQF = new QFilter("id", "in", allCostAdjustIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".unauditCostAudit",
                "cal_costadjust_subentity", "id,billno,billstatus", new QFilter[] {adjustidQF}, null);
        try
        {
            while (dataSet.hasNext())
            {
                Row row = dataSet.next();
                if (!StringUtils.equals("A", row.getString("billstatus")))
                {
                    Long costAdjustId = row.getLong("id");
                    // One adjustment can trace back to several confirmation bills, and each of
                    // them is marked as failed.
                    Set<Long> srcCostConfirmIds = billSearcher.getCostConfirmIdByCostAdjustId(costAdjustId);
                    for (Long costConfirmId : srcCostConfirmIds)
                    {
                        Set<Long> set = failCostConfirmIds.computeIfAbsent(costConfirmId, s -> new HashSet<>());
                        set.add(costAdjustId);
                    }
                }
            }
        }
        finally
        {
            // Closing in finally releases the dataset even if reading a row throws.
            dataSet.close();
        }

        // Bills with no failed adjustment are kept; each failed bill is left out of the list and
        // gets an error record.
        List<ExtendedDataEntity> successList = new ArrayList<>(dataEntities.size());
        for (ExtendedDataEntity dataEntity : dataEntities)
        {
            Long costConfirmId = (Long) dataEntity.getDataEntity().getPkValue();
            Set<Long> set = failCostConfirmIds.get(costConfirmId);
            if (set == null)
            {
                successList.add(dataEntity);
                continue;
            }
            // 如果有任一关联的成本调整单没有反审核成功，则不允许反确认
            for (Long costAdjustId : set)
            {
                String costConfirmBillNo = CostUnConfirmPeriodValidator
                        .buildBillNoString(dataEntity.getDataEntity());
                String costAdjustBillNo = String.valueOf(costAdjustId);
                DynamicObject costAdjustObj = billSearcher.getCostAdjusts().get(costAdjustId);
                if (costAdjustObj != null)
                {
                    costAdjustBillNo = costAdjustObj.getString("billno");
                }
                OperateErrorInfo errInfo = new OperateErrorInfo();
                errInfo.setPkValue(costConfirmId);
                errInfo.setLevel(ErrorLevel.Error);
                errInfo.setMessage(String.format(ResManager.loadKDString(
                        "%1$s，反确认失败：关联的存货核算成本调整单【%2$s】反审核失败，请手工反审核。",
                        "CostConfirmUnconfirmOpPlugin_10", "macc-sca-form"),
                        costConfirmBillNo, costAdjustBillNo));
                this.getOperationResult().addErrorInfo(errInfo);
            }
        }
        return successList;
    }

    // 同步删除所有关联的成本调整单
    private DynamicObject[] deleteCostAudit(DynamicObject[] dataEntities)
    {
        FinishDiffBillSearcher billSearcher = this.getFinishDiffBillSearcher();
        // Every linked adjustment is deleted, whatever its status; the unaudit step earlier only
        // filtered which ones to unaudit.
        Set<Long> costAdjustIds = new HashSet<>();
        for (DynamicObject dataEntity : dataEntities)
        {
            Long costConfirmId = (Long) dataEntity.getPkValue();
            Set<Long> finishDiffIdSet = billSearcher.getCostConfirm2FinishDiff().get(costConfirmId);
            if (finishDiffIdSet != null)
            {
                for (Long finishDiffId : finishDiffIdSet)
                {
                    Set<Long> set = billSearcher.getFinishDiff2CostAdjust().get(finishDiffId);
                    if (set != null)
                    {
                        costAdjustIds.addAll(set);
                    }
                }
            }
        }

        // With no linked adjustments, every input bill is returned as-is and counts as a success.
        if (costAdjustIds.isEmpty())
        {
            logger.info("没有找到需要同步删除的成本调整单");
            return dataEntities;
        }

        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"),
                costAdjustIds.toArray());

        Map<Long, Set<Long>> failCostConfirmIds = new HashMap<>();
        int failAdjustCount = 0;
        // Any adjustment that can still be queried after the delete counts as a failure.
        // failAdjustCount counts those rows, so 5 ids with 1 left gives "5, failed 1".
        QFilter adjustidQF = new QFilter("id", "in", costAdjustIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".deleteCostAudit",
                "cal_costadjust_subentity", "id,billno,billstatus", new QFilter[] {adjustidQF}, null);
        try
        {
            while (dataSet.hasNext())
            {
                Row row = dataSet.next();
                Long costAdjustId = row.getLong("id");
                Set<Long> srcCostConfirmIds = billSearcher.getCostConfirmIdByCostAdjustId(costAdjustId);
                for (Long costConfirmId : srcCostConfirmIds)
                {
                    Set<Long> set = failCostConfirmIds.computeIfAbsent(costConfirmId, s -> new HashSet<>());
                    set.add(costAdjustId);
                }
                failAdjustCount += 1;
            }
        }
        finally
        {
            dataSet.close();
        }
        logger.info(String.format("删除成本调整单%s张，失败%s张",
                costAdjustIds.size(), failAdjustCount));

        // Keeps the bills with no leftover adjustment; each kept bill goes on to the
        // finish-difference delete and the status resets.
        List<DynamicObject> successList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities)
        {
            Long costConfirmId = (Long) dataEntity.getPkValue();
            Set<Long> set = failCostConfirmIds.get(costConfirmId);
            if (set == null)
            {
                successList.add(dataEntity);
                continue;
            }
            // 如果有任一关联的成本调整单没有被删除成功，则不允许反确认
            for (Long costAdjustId : set)
            {
                String costConfirmBillNo = CostUnConfirmPeriodValidator.buildBillNoString(dataEntity);
                String costAdjustBillNo = String.valueOf(costAdjustId);
                DynamicObject costAdjustObj = billSearcher.getCostAdjusts().get(costAdjustId);
                if (costAdjustObj != null)
                {
                    costAdjustBillNo = costAdjustObj.getString("billno");
                }
                OperateErrorInfo errInfo = new OperateErrorInfo();
                errInfo.setPkValue(costConfirmId);
                errInfo.setLevel(ErrorLevel.Error);
                errInfo.setMessage(String.format(ResManager.loadKDString(
                        "%1$s，反确认失败：关联的存货核算成本调整单【%2$s】删除失败，请手工删除。",
                        "CostConfirmUnconfirmOpPlugin_11", "macc-sca-form"),
                        costConfirmBillNo, costAdjustBillNo));
                this.getOperationResult().addErrorInfo(errInfo);
            }
        }
        return successList.toArray(new DynamicObject[0]);
    }

    /**
     * Sets bizstatus to "A" on every given bill and saves them in one batch.
     * endOperationTransaction passes only the bills whose adjustments were deleted.
     */
    private void updateBizStatus(DynamicObject[] dataEntities)
    {
        for (DynamicObject costConfirm : dataEntities)
        {
            costConfirm.set("bizstatus", "A");
        }
        SaveServiceHelper.save(dataEntities);
        logger.info(String.format("共更新 %s 张成本确认单的状态为未确认", dataEntities.length));
    }

    /**
     * Fills the two caller-supplied outputs rather than returning a value. Only bills outside the
     * current batch, for the same cost objects and with bizstatus "B", are read.
     */
    private void getConfirmBill(Set<Long> costConfirmIds, Set<Long> costObjectIds, Set<Long> costObjectInfo,
        Map<Long, Set<Long>> objectAccountInfo)
    {
        QFilter[] filters = {new QFilter("id", "not in", costConfirmIds),
                new QFilter("costobject", "in", costObjectIds),
                new QFilter("bizstatus", "=", "B")};
        DynamicObjectCollection costConfirm = QueryServiceHelper.query("sca_costconfirm",
            "costobject.id AS costobject,costaccount.id AS costaccount", filters);
        for (DynamicObject confirm : costConfirm)
        {
            Long costAccountId = confirm.getLong("costaccount");
            Long costObjectId = confirm.getLong("costobject");
            costObjectInfo.add(costObjectId);
            // Groups cost objects by cost account. If another confirmed bill exists for cost
            // object 7 in account 3, costObjectInfo gets 7 and objectAccountInfo gets 3 mapped to
            // a set holding 7.
            Set<Long> set = objectAccountInfo.computeIfAbsent(costAccountId, s -> new HashSet<>());
            set.add(costObjectId);
        }
    }
}
