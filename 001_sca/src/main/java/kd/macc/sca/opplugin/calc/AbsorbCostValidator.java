/*
 * Validates absorption cost adjustment bills for two operations, chosen by operation key ignoring
 * case. Submit requires at least one detail entry. Unaudit rejects bills whose period compares
 * below the current period of the bill's cost account. Other operation keys add no errors.
 */
package kd.macc.sca.opplugin.calc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.PeriodHelper;

public class AbsorbCostValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (getOperateKey().equalsIgnoreCase("submit")) {
                DynamicObjectCollection col = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
                // A null entry collection and an empty one are both treated as not filled in.
                if (null == col || col.isEmpty()) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据%s明细分录未填写，请填写", "AbsorbCostValidator_3",
                                    "macc-sca-form"), dataEntity.getBillNo()));
                }
            } else if (getOperateKey().equalsIgnoreCase("unaudit")) {
                DynamicObject period = dataEntity.getDataEntity().getDynamicObject("period");
                Long costAccountId = dataEntity.getDataEntity().getLong("costaccount.id");
                DynamicObject currPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
                // The current period is looked up per bill from that bill's own cost account. A
                // negative comparison result marks the bill's period as earlier and adds the
                // error.
                if (PeriodHelper.compare2period(period, currPeriod) < 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据%s期间比当前结账期间小，不能反审核", "AbsorbCostValidator_4",
                            "macc-sca-form"), dataEntity.getBillNo()));
                }
            }
        }
    }
}
