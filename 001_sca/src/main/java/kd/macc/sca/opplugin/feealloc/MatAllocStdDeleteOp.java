/*
 * Validates the delete operation for material allocation standard bills. While the org's
 * validity-period control is on, deleting a bill that already has an effect date is refused with
 * an error message.
 */
package kd.macc.sca.opplugin.feealloc;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.SysParamHelper;

/**
 * @Description 物料分配标准-删除
 */
public class MatAllocStdDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("billno");
        fieldKeys.add("billstatus");
        fieldKeys.add("effectdate");
        fieldKeys.add("expdate");
        fieldKeys.add("appnum");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                    // No operation key is checked, so every bill the validator receives is tested.
                    // Only bills with control on and a filled effect date are rejected. A bill
                    // with control off, or with no effect date yet, passes, so it can still be
                    // deleted.
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject checkData = dataEntity.getDataEntity();
                        if (SysParamHelper.getEnableEffectByOrg(checkData.getLong("org.id"),
                                checkData.getString("appnum"), "sca_matallocstd")) {
                            Date date = checkData.getDate("effectdate");
                            if (date != null) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("单据已打开有效期控制，不能删除。", "MatAllocStdDeleteOp_0", "macc-sca-form", new Object[0]));
                            }
                        }
                    }
                }
        });
    }
}
