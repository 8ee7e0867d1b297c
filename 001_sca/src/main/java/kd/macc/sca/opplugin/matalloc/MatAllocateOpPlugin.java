/*
 * Registers the material allocation validator for this bill's operations. It also adds the header
 * fields, the entry collection and the entry amount, quantity and price fields that the validator
 * reads to the properties loaded before it runs.
 */
package kd.macc.sca.opplugin.matalloc;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 物料分配单操作插件
 */
public class MatAllocateOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MatAllocateOpValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adding keys to this list makes the fields load with each bill; a field read by the
        // validator but missing here would not be loaded.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("alloctype");
        fieldKeys.add("costobject");
        fieldKeys.add("usetype");
        fieldKeys.add("allocstatus");
        fieldKeys.add("useamount");
        fieldKeys.add("useqty");
        fieldKeys.add("entryentity");
        fieldKeys.add("amount");
        fieldKeys.add("qty");
        fieldKeys.add("price");
    }
}
