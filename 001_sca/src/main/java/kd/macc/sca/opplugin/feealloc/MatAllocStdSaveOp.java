/*
 * Runs on save, submit and audit of material allocation standard bills: it loads the header and
 * allocentry fields, validates each bill's rows, and fills in missing effective and expiry dates
 * inside the transaction. For each bill, the validator builds a map from a five-part row key to
 * the bill number of another unexpired bill with the same appnum, org and manuorg. It then walks
 * the bill's rows against that map and adds each row's key as it goes, so duplicates inside the
 * same bill are caught as well. Each bill stops at its first failing row.
 */
package kd.macc.sca.opplugin.feealloc;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.util.TimeUtils;

public class MatAllocStdSaveOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(MatAllocStdSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are loaded so the validator and the transaction step can read them from the
        // entities they receive.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("billno");
        fieldKeys.add("billstatus");
        fieldKeys.add("manuorg");
        fieldKeys.add("effectdate");
        fieldKeys.add("expdate");
        fieldKeys.add("auditdate");
        fieldKeys.add("auditor");
        fieldKeys.add("creator");
        fieldKeys.add("createtime");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
        fieldKeys.add("appnum");
        fieldKeys.add("allocentry"); // 表体
        fieldKeys.add("allocentry.costcenter"); // 成本中心
        fieldKeys.add("allocentry.bmaterial"); // 物料
        fieldKeys.add("allocentry.matversion"); // 物料版本
        fieldKeys.add("allocentry.auxpty"); // 物料辅助属性
        fieldKeys.add("allocentry.materialgroup"); // 物料分类
        fieldKeys.add("allocentry.costdriver"); // 分配率基准
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {

            @Override
            public void validate() {
                try {
                    // The prefix fills the %1$s slot of every message below; any operation key
                    // other than save, submit or audit leaves it empty.
                    String tipsStr = "";
                    if ("save".equals(getOperateKey())) {
                        tipsStr = ResManager.loadKDString("保存失败，", "MatAllocStdSaveOp_0", "macc-sca-form", new Object[] {});
                    } else if ("submit".equals(getOperateKey())) {
                        tipsStr = ResManager.loadKDString("提交失败，", "MatAllocStdSaveOp_1", "macc-sca-form", new Object[] {});
                    } else if ("audit".equals(getOperateKey())) {
                        tipsStr = ResManager.loadKDString("审核失败，", "MatAllocStdSaveOp_2", "macc-sca-form", new Object[] {});
                    }

                    // The appnum of the first entity is used in the duplicate query of every bill
                    // in the batch.
                    Object appnum = dataEntities[0].getDataEntity().getString("appnum");
                    for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                        DynamicObjectCollection allocEntry = dataEntity.getDynamicObjectCollection("allocentry");
                        Long orgId = dataEntity.getLong("org.id");
                        Long manuOrgId = dataEntity.getLong("manuorg.id");
                        boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
                        // Rows are checked when the org runs multiple factories or no
                        // manufacturing org is entered; a manufacturing org on a single-factory
                        // org goes to the else branch and is rejected.
                        if (isOrgEnableMultiFactory || CadEmptyUtils.isEmpty(manuOrgId)) {
                            Map<String, String> effectMap =
                                getMatallocStdUniqMap(orgId, manuOrgId, dataEntity.getPkValue(), appnum);
                            for (DynamicObject entry : allocEntry) {
                                String seq = entry.getString("seq");
                                Long costcenterId = entry.getLong("costcenter.id");
                                Long bmaterialId = entry.getLong("bmaterial.id");
                                Long matversionId = entry.getLong("matversion.id");
                                Long auxptyId = entry.getLong("auxpty.id");
                                Long materialgroupId = entry.getLong("materialgroup.id");
                                // 物料和物料分类同时录入校验
                                if (!CadEmptyUtils.isEmpty(bmaterialId) && !CadEmptyUtils.isEmpty(materialgroupId)) {
                                    String resMsg = ResManager.loadKDString("%1$s第%2$s行物料和物料分类不能同时录入",
                                        "MatAllocStdSaveOp_4", "macc-sca-form", new Object[] {});
                                    addErrorMessage(extendedDataEntity, String.format(resMsg, tipsStr, seq));
                                    // break ends the row loop, so each bill reports at most one
                                    // row error.
                                    break;
                                }
                                // 启用版本、启用辅助属性且影响成本时必录校验
                                if (!CadEmptyUtils.isEmpty(bmaterialId)) {
                                    DynamicObject bmaterialDyn = entry.getDynamicObject("bmaterial");
                                    // Whether the material uses versions or auxiliary properties
                                    // is decided by BomRouterHelper from the material object;
                                    // either one makes the matching field required.
                                    if (BomRouterHelper.isEnableMatversion(bmaterialDyn)
                                        && CadEmptyUtils.isEmpty(matversionId)) {
                                        String resMsg = ResManager.loadKDString("%1$s第%2$s行物料启用版本时，物料版本必录",
                                            "MatAllocStdSaveOp_5", "macc-sca-form", new Object[] {});
                                        addErrorMessage(extendedDataEntity, String.format(resMsg, tipsStr, seq));
                                        break;
                                    }
                                    if (BomRouterHelper.isEnableAuxprop(bmaterialDyn)
                                        && CadEmptyUtils.isEmpty(auxptyId)) {
                                        String resMsg = ResManager.loadKDString("%1$s第%2$s行物料启用辅助属性并影响成本时，物料辅助属性必录",
                                            "MatAllocStdSaveOp_6", "macc-sca-form", new Object[] {});
                                        addErrorMessage(extendedDataEntity, String.format(resMsg, tipsStr, seq));
                                        break;
                                    }
                                }
                                // 唯一性校验（其他有效单据及本单据内）
                                String uniqKey = String.format("%s@%s@%s@%s@%s", costcenterId, bmaterialId, matversionId,
                                    auxptyId, materialgroupId);
                                // A hit means either an unexpired bill already holds this
                                // combination or an earlier row of this bill does; in the second
                                // case the stored value is empty, so the bill number in the
                                // message is blank.
                                if (effectMap.containsKey(uniqKey)) {
                                    String resMsg = ResManager.loadKDString(
                                        "%1$s第%2$s行已经在%3$s单据中设置分配标准，不允许重复设置。", "MatAllocStdSaveOp_7",
                                        "macc-sca-form", new Object[] {});
                                    addErrorMessage(extendedDataEntity,
                                        String.format(resMsg, tipsStr, seq, effectMap.get(uniqKey)));
                                    break;
                                }
                                // Recording the key here lets a later identical row in the same
                                // bill fail the check above.
                                effectMap.put(uniqKey, "");
                            }
                        } else {
                            String message =
                                ResManager.loadKDString("%s未开启多工厂，生产组织不可录", "MatAllocStdSaveOp_3", "macc-sca-form", new Object[] {});
                            addErrorMessage(extendedDataEntity, String.format(message, tipsStr));
                        }
                    }
                } catch (Exception exp) {
                    // An exception during the checks is logged, and no error message is added for
                    // it.
                    logger.error("按钮校验操作异常：" + exp.getMessage());
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        Date date;
        // Only empty dates are replaced with the TimeUtils defaults, so bills saved here carry
        // both dates and entered values are kept.
        for (DynamicObject dataEntity : dataEntities) {
            date = dataEntity.getDate("effectdate");
            if (date == null) {
                dataEntity.set("effectdate", TimeUtils.getDefaultEffectDate());
            }
            date = dataEntity.getDate("expdate");
            if (date == null) {
                dataEntity.set("expdate", TimeUtils.getDeFaultExpDate());
            }
        }
    }

    /**
     * Finds other bills (id differs from this one) with the same appnum, org and manuorg that have
     * not expired: their expiry date is empty or from now on. The allocentry fields give one row
     * per entry.
     */
    private DataSet getMatallocStdDs(Long orgId, Long manuOrgId, Object allocStdId, Object appnum) {
        QFilter filter = new QFilter("id", "!=", allocStdId);
        filter.and("appnum", "=", appnum);
        filter.and("org", "=", orgId);
        filter.and("manuorg", "=", manuOrgId);
        QFilter expdateFilter = new QFilter("expdate", ">=", new Date());
        expdateFilter.or("expdate", "is null", null);
        filter.and(expdateFilter);
        // The select reaches into allocentry, so a bill with n entries yields n rows, each
        // carrying the header billno.
        return QueryServiceHelper.queryDataSet("sca_matallocstd_sava_op", "sca_matallocstd",
            "id,billno,org,manuorg,allocentry.costcenter costcenter,allocentry.bmaterial bmaterial,allocentry.matversion matversion,allocentry.auxpty auxpty,allocentry.materialgroup materialgroup",
            filter.toArray(), null);
    }

    private Map<String, String> getMatallocStdUniqMap(Long orgId, Long manuOrgId, Object allocStdId, Object appnum) {
        Map<String, String> map = new HashMap<>(32);
        DataSet ds = getMatallocStdDs(orgId, manuOrgId, allocStdId, appnum);
        // An empty result returns an empty map; the DataSet is closed on both paths.
        if (ds.isEmpty()) {
            ds.close();
            return map;
        }
        Row row;
        String billno, uniqKey;
        while (ds.hasNext()) {
            row = ds.next();
            billno = row.getString("billno");
            // Null ids become 0: cost center 101 and material 202 with nothing else give
            // 101@202@0@0@0, and a later row with the same key overwrites the earlier bill number.
            uniqKey = String.format("%s@%s@%s@%s@%s", getRowLongVal(row, "costcenter"), getRowLongVal(row, "bmaterial"),
                getRowLongVal(row, "matversion"), getRowLongVal(row, "auxpty"), getRowLongVal(row, "materialgroup"));
            map.put(uniqKey, billno);
        }
        ds.close();
        return map;
    }

    /**
     * Returns 0 for a missing value so the formatted key holds a number in every slot.
     */
    private long getRowLongVal(Row row, String key) {
        Long val = row.getLong(key);
        if (val == null) {
            return 0L;
        }
        return val;
    }
}
