/*
 * Validates material-use collection records on save and adjusts quantities before the transaction
 * runs. onPreparePropertys loads the header and entry fields that the later steps read. The
 * validator rejects any entry whose quantity is zero. It also rejects any entry whose material has
 * version, auxiliary property or lot management enabled but lacks the matching value. For records
 * whose source is TPLIMPORT, it additionally checks the cost parameter's material collection way
 * and the manufacturing org's permission. Finally, beforeExecuteOperationTransaction negates
 * positive quantities for the backflush business type.
 */
package kd.macc.sca.opplugin.feealloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.helper.MatUseHelper;

/**
 * @Description 保存校验：
 *  1.【物料】【物料版本】【辅助属性】，【批号】的合理性；
 *  2.【数量】≠0。
 */
public class MatUseCollectSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Registers the header and entry fields read by the validator and by
     * beforeExecuteOperationTransaction, so they are loaded for this operation.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        //核算组织
        fieldKeys.add("org");
        //生产组织
        fieldKeys.add("manuorg");
        //成本中心
        fieldKeys.add("costcenter");
        // biztype decides in beforeExecuteOperationTransaction whether quantities are negated.
        fieldKeys.add("biztype");
        //来源
        fieldKeys.add("source");

        // The entry collection is registered along with its child fields so the validator can
        // iterate the entries.
        fieldKeys.add("entryentity");
        //数量
        fieldKeys.add("entryentity.qty");
        //领料物料
        fieldKeys.add("entryentity.material");
        //物料版本
        fieldKeys.add("entryentity.matversion");
        //辅助属性
        fieldKeys.add("entryentity.auxpty");
        //批号
        fieldKeys.add("entryentity.lotcoderule");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Each check attaches its message to the owning ExtendedDataEntity, so errors are reported
        // per record.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.dataEntities;
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    //校验数量
                    DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("entryentity");
                    // row is incremented before use, so the first entry is reported as row 1.
                    int row = 0;
                    for (DynamicObject entryEntity : entryEntities) {
                        ++row;
                        BigDecimal qty = entryEntity.getBigDecimal("qty");
                        // compareTo ignores scale, so both 0 and 0.00 fail this check.
                        if (qty.compareTo(BigDecimal.ZERO) == 0) {
                            this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("物料分录第%s行不满足条件：数量≠0。", "MatUseCollectSaveOp_0", "macc-sca-form"), row));
                        }
                    }
                    // Material-relation messages are gathered for every entry first, then attached
                    // one by one to the same record.
                    List<String> msgs = validateMatRelationMustInput(entryEntities);
                    if (!CollectionUtils.isEmpty(msgs)) {
                        msgs.forEach(x -> this.addErrorMessage(extendedDataEntity, x));
                    }

                    // The import checks run only when source equals TPLIMPORT, ignoring case;
                    // records from other sources skip both database lookups.
                    String source = extendedDataEntity.getDataEntity().getString("source");
                    String newType = "TPLIMPORT";
                    if (newType.equalsIgnoreCase(source)) {
                        //1. 核算组织+成本中心设置的成本参数对应的材料归集方式，是否为导入方式
                        this.checkCostParam(extendedDataEntity, newType);
                        //2. 生产组织是否在当前用户有权限的、与核算组织关联的生产组织中
                        this.checkManuorg(extendedDataEntity);
                    }
                }
            }


            // Passes when manuorg is empty, or when its id is in the list of production orgs that
            // the current user may use for this accounting org under sca_matusecollect. A null
            // list counts as no permission and produces the error.
            private void checkManuorg(ExtendedDataEntity extendedDataEntity) {
                DynamicObject dy = extendedDataEntity.getDataEntity();
                // Precondition: org is set, since its pk is read without a null check.
                Long accountorg = (Long) dy.getDynamicObject("org").getPkValue();
                DynamicObject manuorgData = dy.getDynamicObject("manuorg");
                if (manuorgData != null ) {
                    Long manuorg = (Long) manuorgData.getPkValue();
                    List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountorg, "sca_matusecollect");
                    if (manuorgList != null && manuorgList.contains(manuorg)) {
                        return;
                    }
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("引入失败。生产组织与核算组织没有委托关系，不能引入", "MatUseCollectSaveOp_1", "macc-sca-form"));
                }
            }

            // Looks for a cad_sysparam row whose matcollectway equals newType, in two steps. First
            // it tries the exact accounting org plus cost center. Then it tries the accounting org
            // with cost center 0, which stands for a row without a cost center. A match in either
            // step returns without error.
            private void checkCostParam(ExtendedDataEntity extendedDataEntity, String newType) {
                String costParamEntity = "cad_sysparam";
                //核算组织
                DynamicObject dy = extendedDataEntity.getDataEntity();
                Long accountorg = (Long) dy.getDynamicObject("org").getPkValue();
                // costcenter is dereferenced directly, so it must be set on an imported record.
                Long costcenter = (Long) dy.getDynamicObject("costcenter").getPkValue();

                QFilter accountorgQF = new QFilter("accountorg", "=", accountorg);
                QFilter costcenterQF = new QFilter("costcenter", "=", costcenter);
                QFilter costcenterQFNull = new QFilter("costcenter", "=", 0L);
                //材料归集方式
                QFilter completetype = new QFilter("matcollectway", "=", newType);
                //判断是否存在核算组织和成本中心都是的记录
                boolean hasAccountAndCost = QueryServiceHelper.exists(costParamEntity, new QFilter[]{accountorgQF, costcenterQF, completetype});

                if (hasAccountAndCost) {
                    return;
                }
                //没有核算组织和成本中心的记录，判断是否有核算组织，成本中心为空的记录
                boolean hasAccount = QueryServiceHelper.exists(costParamEntity, new QFilter[]{accountorgQF, costcenterQFNull, completetype});
                if (hasAccount){
                    return;
                }

                // When neither lookup matches, the configured collection way is fetched to show in
                // the message. The exact cost center row is tried first; the empty-cost-center row
                // is used only when that yields "". If nothing is found, the message shows an
                // empty value.
                DynamicObjectCollection result = QueryServiceHelper.query(costParamEntity, "id, matcollectway", new QFilter[]{accountorgQF, costcenterQF});
                String showCompletetype = showCompletetype(result);
                if ("".equals(showCompletetype)) {
                    //去找成本中心为空的记录
                    DynamicObjectCollection result2 = QueryServiceHelper.query(costParamEntity, "id, matcollectway", new QFilter[]{accountorgQF, costcenterQFNull});
                    showCompletetype = showCompletetype(result2);
                }
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("引入失败。成本参数设置的材料归集新增方式为【%s】。", "MatUseCollectSaveOp_2", "macc-sca-form"), showCompletetype));
            }

            // Returns the display name of the first row whose matcollectway is non-empty, skipping
            // empty rows. It returns "" for a null or empty collection, or when every row is
            // empty. For example, rows with "" and then X yield the name of the SysParamEnum for
            // X.
            private String showCompletetype(DynamicObjectCollection result) {
                if (result == null || result.isEmpty()) {
                    return "";
                }
                String realCompletetype = "";
                for (DynamicObject costparam : result) {
                    realCompletetype = costparam.getString("matcollectway");
                    if (!"".equals(realCompletetype)) {
                        SysParamEnum enumByValue = SysParamEnum.getEnumByValue(realCompletetype);
                        return enumByValue.getName();
                    }
                }
                return "";
            }
        });
    }

    /**
     * 校验物料关系字段是否录入
     **/
    private List<String> validateMatRelationMustInput(DynamicObjectCollection entries) {
        // Each message carries the 1-based row number and the material number. A single row can
        // yield up to three messages, since the three checks are independent.
        List<String> results = new ArrayList<>();
        int row = 0;
        for (DynamicObject entry : entries) {
            ++row;
            // 领用物料
            DynamicObject material = null;
            // material, matversion and auxpty may hold either a loaded object or a raw id, so each
            // is read through an instanceof check. A raw material id is resolved through
            // CostObjectHelper.
            if (entry.get("material") instanceof DynamicObject) {
                material = entry.getDynamicObject("material");
            } else {
                material = CostObjectHelper.getMaterialById(entry.getLong("material"));
            }
            // 版本
            Long matversion = 0L;
            if (entry.get("matversion") instanceof DynamicObject) {
                matversion = entry.getLong("matversion.id");
            } else {
                matversion = entry.getLong("matversion");
            }
            // 辅助属性
            Long auxpty = 0L;
            if (entry.get("auxpty") instanceof DynamicObject) {
                auxpty = entry.getLong("auxpty.id");
            } else {
                auxpty = entry.getLong("auxpty");
            }
            String lotcoderule = entry.getString("lotcoderule");
            // Rows without a resolvable material get no relation messages; the quantity check in
            // validate still applies to them.
            if (material == null) {
                continue;
            }
            boolean isenablematerialversion = material.getBoolean("isenablematerialversion");// 是否启用版本
            // The version is required only when the material enables version management.
            if (isenablematerialversion && CadEmptyUtils.isEmpty(matversion)) {
                String errMsg = String.format(ResManager.loadKDString("明细信息第%1$s行物料：%2$s已启用版本管理，请填写物料版本。", "MatUseCollectSaveOp_3", "macc-sca-form"), row, material.getString("number"));
                results.add(errMsg);
            }
            boolean enableAuxprop = BomRouterHelper.isEnableAuxprop(material);// 是否启用辅助属性
            // The auxiliary property is required only when BomRouterHelper reports it enabled for
            // this material.
            if (enableAuxprop && CadEmptyUtils.isEmpty(auxpty)) {
                String errMsg = String.format(ResManager.loadKDString("明细信息第%1$s行物料：%2$s已启用辅助属性，请填写辅助属性。", "MatUseCollectSaveOp_4", "macc-sca-form"), row, material.getString("number"));
                results.add(errMsg);
            }
            boolean enablelot = MatUseHelper.isEnablelot(material);// 是否启用批号
            // The lot code is required only when MatUseHelper reports lot management enabled for
            // this material.
            if (enablelot && CadEmptyUtils.isEmpty(lotcoderule)) {
                String errMsg = String.format(ResManager.loadKDString("明细信息第%1$s行物料：%2$s已启用批号管理，请填写批号。", "MatUseCollectSaveOp_5", "macc-sca-form"), row, material.getString("number"));
                results.add(errMsg);
            }
        }
        return results;
    }

    /**
     * Runs after validation, so the zero check saw the original sign. For biztype
     * PRODUCTMATFALLBACK, each positive qty is multiplied by -1: for example, 5 becomes -5.
     * Negative values are kept as they are, and other business types are left untouched.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        //业务类型为【生产领料倒冲】时，数量为正数则自动取反为负数
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            String biztype = dataEntity.getString("biztype");
            if ("PRODUCTMATFALLBACK".equals(biztype)) {
                DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entries) {
                    BigDecimal qty = entry.getBigDecimal("qty");
                    if (qty.compareTo(BigDecimal.ZERO) > 0) {
                        qty = qty.multiply(new BigDecimal(-1));
                    }
                    // qty is written back on every entry, including entries whose value did not
                    // change.
                    entry.set("qty", qty);
                }
            }
        }
    }
}
