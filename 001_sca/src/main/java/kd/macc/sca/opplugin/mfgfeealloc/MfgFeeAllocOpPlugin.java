/*
 * Registers the manufacturing fee allocation validator. It ensures allocstatus is loaded, since
 * the validator's voucher check reads it.
 */
package kd.macc.sca.opplugin.mfgfeealloc;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 制造费用分配单操作插件
 */
public class MfgFeeAllocOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MfgFeeAllocOpValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("allocstatus");
    }
}
