/*
 * Blocks deletion of custom cost-driver bills whose effect status is final. onPreparePropertys
 * asks the framework to load the fields the validator reads. The validator then checks each bill
 * being deleted, and only applies the check when effect-by-org control is switched on for the
 * bill's org and app number.
 */
package kd.macc.sca.opplugin.allocstd;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.SysParamHelper;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * 描述：自定义动因删除
 * 模块：核算-成本分摊-分配标准
 */
public class DiyCostDriverDeleteOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Only fields added here are loaded onto the bills. The validator reads org, appnum and
        // effectstatus, so removing any of those keys would leave the check working on empty
        // values.
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity");
        fieldKeys.add("benefcostcenter");
        fieldKeys.add("costcenter");
        fieldKeys.add("costobject");
        fieldKeys.add("costdriver");
        fieldKeys.add("entryqty");
        fieldKeys.add("material");
        fieldKeys.add("manuorg");
        fieldKeys.add("appnum");
        fieldKeys.add("org");
        fieldKeys.add("expdate");
        fieldKeys.add("effectdate");
        fieldKeys.add("effectstatus");
        fieldKeys.add("billno");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator(){
            @Override
            public void validate() {
                // When effect-by-org is off for a bill, nothing is checked and the bill may be
                // deleted whatever its status.
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject checkData = dataEntity.getDataEntity();
                    //是否启用核算组织生效
                    if (SysParamHelper.getEnableEffectByOrg(checkData.getLong("org.id"), checkData.getString("appnum"), "sca_diycostdriver")) {
                        String effectStatus = checkData.getString("effectstatus");
                        // Status E or F blocks the delete. Any other status, or a null status,
                        // lets the bill through.
                        if (StringUtils.equalsAny(effectStatus, "E", "F")) {
                            String erroMsg = ResManager.loadKDString("单据状态为%s，不允许删除单据。", "DiyCostDriverDeleteOpPlugin_0", "macc-sca-form", new Object[0]);
                            // The placeholder is filled with the effective label when the status
                            // is E, and with the expired label otherwise, which here can only mean
                            // F.
                            erroMsg = String.format(erroMsg, "E".equals(effectStatus) ? ResManager.loadKDString("已生效", "DiyCostDriverDeleteOpPlugin_1", "macc-sca-form", new Object[0])
                                    : ResManager.loadKDString("已失效", "DiyCostDriverDeleteOpPlugin_2", "macc-sca-form", new Object[0]));
                            addErrorMessage(dataEntity, ResManager.loadKDString(erroMsg, "DiyCostDriverDeleteOpPlugin_2", "DiyCostDriverDeleteOpPlugin_3", new Object[0]));
                        }
                    }
                }
            }
        });
    }
}
