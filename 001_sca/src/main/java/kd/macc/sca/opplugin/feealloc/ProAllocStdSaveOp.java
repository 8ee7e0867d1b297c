/*
 * Save operation plugin that loads the allocation entry, its product sub-entries and their cost
 * driver detail and sub-element fields, then registers ProAllocStdSaveOpValidator to check them.
 */
package kd.macc.sca.opplugin.feealloc;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @Description 制造费用比例分配标准保存
 */
public class ProAllocStdSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These are the fields the validator reads; the subelement key covers its id, type and
        // name lookups.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("allocentry");
        fieldKeys.add("allocentry.productsubentry");
        fieldKeys.add("allocentry.productsubentry.costdriverdetail");
        fieldKeys.add("allocentry.productsubentry.subelement");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new ProAllocStdSaveOpValidator());
    }

}
