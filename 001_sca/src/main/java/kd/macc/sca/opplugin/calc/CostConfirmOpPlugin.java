/*
 * Confirms batches of cost confirmation bills once the operation transaction ends. It flags the
 * source calculation results, and where a cost object has joint products, splits each main-product
 * finish settlement difference among the main and joint products by finished quantity times
 * weight. Finish difference bills are then built from the confirmed bills, passed through
 * Diff2CostAdjust and saved. After that, the change records, the bills, the cost objects, the
 * object-to-account links and the calculation results are updated with status "B". The period
 * validator is registered in onAddValidators, ahead of this transaction work.
 */
package kd.macc.sca.opplugin.calc;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CalcResultHelper;
import kd.macc.sca.algox.utils.PeriodHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.costcalc.Diff2CostAdjust;
import kd.macc.sca.common.costcalc.ShareHelper;
import kd.macc.sca.common.costcalc.groupkey.MatFinalGroupKey;

public class CostConfirmOpPlugin  extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(CostConfirmOpPlugin.class);
    /**
     * Each helper below starts null and is built by its getter on first use, so one instance
     * serves every call made through this plugin instance.
     */
    private FinishDiffBillBuilder finishDiffBillBuilder;
    private CostConfirm_Object costObjectHelper;
    private CostConfirm_ChangeRecord changeRecordHelper;
    private CostConfirm_Object2Account object2AcountHelper;
    private Diff2CostAdjust diff2CostAdjust;

    private FinishDiffBillBuilder getFinishDiffBillBuilder() {
        if (finishDiffBillBuilder == null) {
            finishDiffBillBuilder = new FinishDiffBillBuilder();
        }
        return finishDiffBillBuilder;
    }

    public CostConfirm_Object getCostObjectHelper() {
        if (costObjectHelper == null) {
            costObjectHelper = new CostConfirm_Object();
        }
        return costObjectHelper;
    }

    public CostConfirm_ChangeRecord getChangeRecordHelper() {
        if (changeRecordHelper == null) {
            changeRecordHelper = new CostConfirm_ChangeRecord();
        }
        return changeRecordHelper;
    }

    public CostConfirm_Object2Account getObject2AcountHelper() {
        if (object2AcountHelper == null) {
            object2AcountHelper = new CostConfirm_Object2Account();
        }
        return object2AcountHelper;
    }

    public Diff2CostAdjust getDiff2CostAdjust() {
        if (diff2CostAdjust == null) {
            diff2CostAdjust = new Diff2CostAdjust();
        }
        return diff2CostAdjust;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Bill fields must be requested here or they are not loaded onto the entities passed to
        // endOperationTransaction; the finish difference builder adds the fields it reads.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bizstatus");
        fieldKeys.add("costobject");
        fieldKeys.add("srcbill");
        fieldKeys.add("period");
        fieldKeys.add("costaccount");
        fieldKeys.add("diff");
        fieldKeys.addAll(getFinishDiffBillBuilder().getCostConfirmSelectFields());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The start message is logged here and the end message in onReturnOperation, so the two
        // bracket the whole operation.
        logger.info("成本确认单确认操作：开始");
        //期间校验
        e.getValidators().add(new CostConfirmPeriodValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // srcbill holds the id of each bill's source calculation result; these ids drive the diff
        // flag, the sharing and the final status update, while the cost object ids narrow the
        // main/joint lookup.
        List<Object> calcResultIds = new ArrayList<>(10);
        Set<Long> costObjectIds = new HashSet<>(32);
        for (DynamicObject costConfirm : e.getDataEntities()) {
            calcResultIds.add(costConfirm.get("srcbill"));
            costObjectIds.add(costConfirm.getLong("costobject.id"));
        }
        // Org, cost account and period are read from the first bill only and used for the whole
        // batch, so a batch whose bills differ in these values is still queried with the first
        // bill's values.
        DynamicObject costConfirm = e.getDataEntities()[0];
        long orgId = costConfirm.getLong("org.id");
        long costAccountId = costConfirm.getLong("costaccount.id");
        long periodId = costConfirm.getLong("period.id");

        // The source calculation results are flagged with "1" through CalcResultHelper before
        // mainJoinShare reloads them.
        CalcResultHelper.updateDiff(calcResultIds, "1");

        // Main/joint/side data is looked up for the current and previous period, keyed by cost
        // object id to an inner map of CalcResultObjectInfo; the same map feeds mainJoinShare and
        // the three status updates below.
        Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCalcResultInfo = ScaCalcHelper.getMainJoinSideCalcResultInfo(
                orgId, costAccountId, periodId, PeriodHelper.getPrePeriodId(periodId), costObjectIds);
        // 按主联产品完工比例分摊核算单的完工结算差异
        mainJoinShare(calcResultIds,mainJoinSideCalcResultInfo);

        // Built only after mainJoinShare has saved the redistributed differences; an empty list
        // skips bill creation and both log lines.
        List<DynamicObject> finishDiffBillObjs = getFinishDiffBillBuilder().build(e.getDataEntities());
        if (!finishDiffBillObjs.isEmpty()) {
            // The finish difference bills go to Diff2CostAdjust with "Y", and whatever it returns
            // is saved using the first returned bill's entity type; null or empty output only
            // logs.
            DynamicObject[] bills = getDiff2CostAdjust().calCostBillService(finishDiffBillObjs.toArray(new DynamicObject[0]), "Y");
            if (bills != null && bills.length > 0) {
                SaveServiceHelper.save(bills[0].getDataEntityType(), bills);
                logger.info(String.format("共确认%s张成本确认单，创建%s张完工结算差异单并保存成功", e.getDataEntities().length, bills.length));

            } else {
                logger.info(String.format("共确认%s张成本确认单，未创建完工结算差异单", e.getDataEntities().length));
            }
        }
        //更新变更信息表的状态
        getChangeRecordHelper().updateStatus(e.getDataEntities(), mainJoinSideCalcResultInfo, "B");
        // The bills' own status is set and saved between the change record update and the cost
        // object update; every update here uses "B" as the confirmed value.
        updateBizStatus(e.getDataEntities());
        getCostObjectHelper().updateStatus(e.getDataEntities(), mainJoinSideCalcResultInfo, "B", null);
        getObject2AcountHelper().updateStatus(e.getDataEntities(), mainJoinSideCalcResultInfo, "B", null);

        //更新核算单状态为"已确认"
        CalcResultHelper.updateBizStatus(calcResultIds, "B");
        logger.info(String.format("确认成功 %s 张", e.getDataEntities().length));
    }
    /**
     * Reloads the source calculation results and, for each cost object with joint products, splits
     * each non-zero main-product finish difference (quantity and amount) among the main and joint
     * products in proportion to finished quantity times weight. It then saves all loaded results
     * in one call. Rows with caltype 3 or 4 are detail rows that receive shares, and caltype 5
     * rows are sum rows kept in step with each move.
     */
    private void mainJoinShare(List<Object> calcResultIds,
        Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCalcResultInfo) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("sca_calcresult");
        DynamicObject[] calcResults = BusinessDataServiceHelper.load(calcResultIds.toArray(new Object[0]), type);
        // With nothing loaded, save is still called on the empty result before returning.
        if (CadEmptyUtils.isEmpty(calcResults)) {
            SaveServiceHelper.save(calcResults);
            return;
        }
        for (DynamicObject calcResult : calcResults) {
            long costObjectId = calcResult.getLong("costobject.id");
            Map<Long, CalcResultObjectInfo> objectInfoMap = mainJoinSideCalcResultInfo.get(costObjectId);
            // Cost objects missing from the lookup, or without joint products according to
            // ShareHelper.existsJoinPro, are left unchanged but still saved at the end.
            if (objectInfoMap == null) {
                continue;
            }
            if (!ShareHelper.existsJoinPro(objectInfoMap)) {
                continue;
            }


            long orgId = calcResult.getLong("org.id");
            long costAccountId = calcResult.getLong("costaccount.id");
            long costCenterId = calcResult.getLong("costcenter.id");
            int amtPrecision = calcResult.getInt("currency.amtprecision");
            DynamicObjectCollection entryEntitys = calcResult.getDynamicObjectCollection("entryentity");
            MatFinalGroupKey key;

            // Both maps use the full grouping key including obj.id and producttype, so the same
            // element row of the main product and of each joint product differ only in those two
            // parts; a later row with an equal key replaces an earlier one.
            Map<MatFinalGroupKey, DynamicObject> sumMap = Maps.newHashMapWithExpectedSize(16);
            String calType;
            Map<MatFinalGroupKey, DynamicObject> groupMap = Maps.newHashMapWithExpectedSize(Math.max(entryEntitys.size() - 2, 0));

            for (DynamicObject entryEntity : entryEntitys) {
                calType = entryEntity.getString("caltype");
                key = new MatFinalGroupKey(orgId, costAccountId, costCenterId, costObjectId, entryEntity.getLong("obj.id"), entryEntity.getString("producttype"), entryEntity.getLong("resource.id"), entryEntity.getString("costlevel"), entryEntity.getString("calcbasis"), entryEntity.getLong("element.id"), entryEntity.getLong("subelement.id"), entryEntity.getLong("material.id"), entryEntity.getLong("auxpty.id"), entryEntity.getLong("matversion.id"), entryEntity.getString("datatype"), entryEntity.getString("difftype"));
                if (("3".equals(calType)) || ("4".equals(calType))) {
                    groupMap.put(key, entryEntity);
                }
                if ("5".equals(calType)) {
                    sumMap.put(key, entryEntity);
                }
            }

            for (Map.Entry<MatFinalGroupKey, DynamicObject> groupMapEntry : groupMap.entrySet()) {
                key = groupMapEntry.getKey();
                DynamicObject entryEntity = groupMapEntry.getValue();

                // Only main-product rows (producttype "C") with a non-zero quantity or amount
                // difference are split, and only when ShareHelper.existsJoinFin reports a finished
                // joint product.
                String productType = key.getProductType();
                // 完工差异数量
                BigDecimal diffQty = entryEntity.getBigDecimal("diffqty");
                // 完工差异金额
                BigDecimal diffAmt = entryEntity.getBigDecimal("diff");

                // 查看是否为主产品，主产品需要进行按比例存放完工差异
                if ("C".equals(productType) && ShareHelper.existsJoinFin(objectInfoMap) && (!(BigDecimal.ZERO.compareTo(diffQty) == 0 && BigDecimal.ZERO.compareTo(diffAmt) == 0))) {
                    logger.info("成本核算对象:{}存在联产品完工需要按权重分摊完工结算差异");
                    Map<Long, CalcResultObjectInfo> objInfoMap = mainJoinSideCalcResultInfo.get(costObjectId);
                    // First pass: sums finQty*weight over entries other than type "B" that have a
                    // non-zero finished quantity, keeping the largest absolute product.
                    BigDecimal totalRatio = BigDecimal.ZERO;
                    BigDecimal maxRatio = null;
                    boolean isAllFinQtyZero = true;
                    // 汇总主产品和各联产品的完工数量*权重，并记录绝对值最大的一项



                    for (Map.Entry<Long, CalcResultObjectInfo> objectInfoEntry : objInfoMap.entrySet()) {
                        CalcResultObjectInfo objectInfo = objectInfoEntry.getValue();

                        if ("B".equals(objectInfo.getProductType())) {
                            continue;
                        }
                        BigDecimal finQty = objectInfo.getFinishQty();
                        if (BigDecimal.ZERO.compareTo(finQty) == 0) {
                            continue;
                        }
                        isAllFinQtyZero = false;
                        BigDecimal weight = objectInfo.getWeight();
                        BigDecimal finRatio = finQty.multiply(weight);
                        totalRatio = totalRatio.add(finRatio);
                        if (maxRatio != null && maxRatio.compareTo(finRatio.abs()) >= 0) {
                            continue;
                        }
                        maxRatio = finRatio.abs();
                    }
                    // If the products cancel out, the largest absolute product becomes the
                    // divisor. For example, main 10 and joint -10 sum to 0, so the total becomes
                    // 10 and the ratios are 1 and -1.
                    if (totalRatio.compareTo(BigDecimal.ZERO) == 0 && maxRatio != null) {
                        totalRatio = maxRatio;
                    }

                    // A zero total here means a finished quantity existed but every
                    // quantity*weight was zero, for example with all weights zero, and the batch
                    // stops with a message naming the cost object and subelement. If all finished
                    // quantities are zero, the total simply stays 0.
                    if (totalRatio.compareTo(BigDecimal.ZERO) == 0 && !isAllFinQtyZero) {
                        // 完工数量*权重合计为0，无法分配，需要报错
                        DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(costObjectId, "cad_costobject", "costcenter,name");
                        DynamicObject subElementDyo = BusinessDataServiceHelper.loadSingleFromCache(key.getSubelementId(), "cad_subelement", "name");
                        String errStr = String.format(ResManager.loadKDString("主联产品完工比例分配失败，【∑主产品完工入库数量*权重+∑联产品完工入库数量*权重=0】，成本对象【%2$s】，子要素【%3$s】。", "ActCalcJoinSideAllocFunction_0", "macc-aca-algox", new Object[0]), costObjectId, costObjectDyo != null ? costObjectDyo.getString("name") : "", subElementDyo != null ? subElementDyo.getString("name") : "");
                        logger.info(errStr);
                        throw new KDBizException(errStr);
                    }

                    // 分配后剩余的尾差
                    BigDecimal diffFinQty = diffQty;
                    // The remainders start at the full difference and shrink by each share.
                    // Whatever rounding leaves goes to allocMaxRow, the row with the largest
                    // amount share (signed comparison, so the first row wins ties).
                    BigDecimal diffFinAmt = diffAmt;
                    // 分配金额最大的行，承担尾差
                    DynamicObject allocMaxRow = null;

                    boolean isContainMainFact = false;
                    boolean isContainJoinFact = false;


                    // Second pass over the same entries, again skipping type "B"; an entry with
                    // zero finished quantity gets ratio 0 and so a zero share.
                    for (Map.Entry<Long, CalcResultObjectInfo> entry : objInfoMap.entrySet()) {
                        CalcResultObjectInfo objectInfo = entry.getValue();
                        if ("B".equals(objectInfo.getProductType())) {
                            continue;
                        }

                        BigDecimal qty = objectInfo.getFinishQty();
                        BigDecimal weight = objectInfo.getWeight();
                        BigDecimal finRatio = qty.multiply(weight);

                        // When totalRatio is 0 every share is 0, and the whole difference returns
                        // as remainder to allocMaxRow, so a main row taking part ends with its
                        // original amount.
                        BigDecimal ratio = BigDecimal.ZERO;
                        if (totalRatio.compareTo(BigDecimal.ZERO) != 0) {
                            ratio = finRatio.divide(totalRatio, 10, RoundingMode.HALF_UP);
                        }
                        // 通过比例进行计算
                        BigDecimal allocAmt = ratio.multiply(diffAmt).setScale(amtPrecision, RoundingMode.HALF_UP);
                        // Ratios keep 10 decimals, amounts round to the currency precision and
                        // quantities to 10 decimals. For a difference of 100.00 split over three
                        // equal products, each ratio is 0.3333333333 and each amount 33.33, and
                        // the leftover 0.01 goes to allocMaxRow.
                        BigDecimal allocQty = ratio.multiply(diffQty).setScale(10, RoundingMode.HALF_UP);

                        diffFinQty = diffFinQty.subtract(allocQty);
                        diffFinAmt = diffFinAmt.subtract(allocAmt);
                        // The main share overwrites its own row, but diffAmt and diffQty were read
                        // beforehand, so later ratios still apply to the original totals.
                        if ("C".equals(objectInfo.getProductType())) {
                            // 主产品
                            entryEntity.set("diff", allocAmt);
                            entryEntity.set("diffqty", allocQty);
                            if (allocMaxRow == null || allocMaxRow.getBigDecimal("diff").compareTo(allocAmt) < 0) {
                                allocMaxRow = entryEntity;
                            }
                            isContainMainFact = true;

                        } else {

                            String belongProductType = objectInfo.getProductType();
                            long joinCostObjectId = objectInfo.getCostObjectId();

                            // The joint product's row is found by replacing the obj and
                            // producttype parts of the main key with the joint entry's cost object
                            // id and product type.
                            MatFinalGroupKey joinKey = new MatFinalGroupKey(key.getOrgId(), key.getCostAccountId(), key.getCostCenterid(), key.getCostObjectId(), joinCostObjectId, belongProductType, key.getResourceId(), key.getCostLevel(), key.getCalcBasis(), key.getElementId(), key.getSubelementId(), key.getMaterialId(), key.getAuxptyId(), key.getMatVersionId(), key.getDataType(), key.getDiffType());
                            DynamicObject joinRow = groupMap.get(joinKey);
                            // A moved share is added to the joint sum row and taken off the main
                            // sum row, so the two caltype 5 totals together stay unchanged.
                            if (sumMap.containsKey(joinKey)) {
                                DynamicObject joinSum = sumMap.get(joinKey);
                                joinSum.set("diffqty", joinSum.getBigDecimal("diffqty").add(allocQty));
                                joinSum.set("diff", joinSum.getBigDecimal("diff").add(allocAmt));
                            }
                            if (sumMap.containsKey(key)) {
                                DynamicObject mainSum = sumMap.get(key);
                                mainSum.set("diffqty", mainSum.getBigDecimal("diffqty").subtract(allocQty));
                                mainSum.set("diff", mainSum.getBigDecimal("diff").subtract(allocAmt));
                            }
                            if (joinRow != null) {
                                joinRow.set("diff", allocAmt);
                                joinRow.set("diffqty", allocQty);
                                if (allocMaxRow == null || allocMaxRow.getBigDecimal("diff").compareTo(allocAmt) < 0) {
                                    allocMaxRow = joinRow;
                                }
                                isContainJoinFact = true;
                            } else {
                                // With no joint detail row, the sum rows have still been adjusted
                                // and the share was subtracted from the remainder, so it is placed
                                // in no detail row and does not flow back to allocMaxRow.
                                logger.info("联产品key:{},未找到联产品行!", joinKey);
                            }
                        }
                    }
                    if (diffFinQty.compareTo(BigDecimal.ZERO) != 0 && allocMaxRow != null) {
                        allocMaxRow.set("diffqty", allocMaxRow.getBigDecimal("diffqty").add(diffFinQty));
                    }
                    if (diffFinAmt.compareTo(BigDecimal.ZERO) != 0 && allocMaxRow != null) {
                        allocMaxRow.set("diff", allocMaxRow.getBigDecimal("diff").add(diffFinAmt));
                    }

                    // If no main-product entry took part but joint rows did, the main row still
                    // holds its original difference and is cleared to zero.
                    if (!isContainMainFact && isContainJoinFact) {
                        entryEntity.set("diff", BigDecimal.ZERO);
                        entryEntity.set("diffqty", BigDecimal.ZERO);
                    }
                }
            }
        }

        // Every loaded calculation result is saved, including those skipped above.
        SaveServiceHelper.save(calcResults);
    }



    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        logger.info("成本确认单确认操作：结束");
    }

    /**
     * 更新单据的确认状态为已确认
     */
    private void updateBizStatus(DynamicObject[] costConfirms) {
        // Each bill is marked "B", and then the whole array is saved in one call.
        for (DynamicObject costConfirm : costConfirms) {
            costConfirm.set("bizstatus", "B");
        }
        SaveServiceHelper.save(costConfirms);
        logger.info(String.format("共更新 %s 张成本确认单的确认状态", costConfirms.length));
    }
}
