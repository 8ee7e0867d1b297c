/*
 * Blocks voucher generation for manufacturing fee allocation bills whose allocation status is not
 * the confirmed code. Each bill in the operation is checked on its own, and any other operation
 * key passes without checks.
 */
package kd.macc.sca.opplugin.mfgfeealloc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class MfgFeeAllocOpValidator  extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;
        for (ExtendedDataEntity dataEntity : datas) {
            // The operation key is the same for all bills, so the switch gives every bill in the
            // batch the same treatment.
            String operateKey = getOperateKey();
            switch (operateKey) {
                case "generatevoucher":
                    generateVoucher(dataEntity);
                    break;
                default:
            }

        }
    }

    private void generateVoucher(ExtendedDataEntity dataEntity){
        DynamicObject item = dataEntity.getDataEntity();
        // Any allocstatus other than the literal "2", compared ignoring case, gets the error. This
        // includes a null or empty status.
        if (!"2".equalsIgnoreCase(item.getString("allocstatus"))) {
            String aTips = ResManager.loadKDString("非确认状态不能生成凭证。","MfgFeeAllocOpValidator_0","macc-sca-form");
            this.addErrorMessage(dataEntity, String.format(aTips));
        }
    }
}
