/*
 * Prepares the unaudit operation on absorption cost adjustment bills by loading the bill number,
 * cost account and period, and registers AbsorbCostValidator, which blocks unauditing bills whose
 * period is before the cost account's current period.
 */
package kd.macc.sca.opplugin.calc;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 成本吸收调整单反审核操作插件
 */
public class AbsorbCostUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.add("billno");
        fields.add("costaccount");
        fields.add("period");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbsorbCostValidator());
    }
}
