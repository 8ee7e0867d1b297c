/*
 * Registers one validator for material allocation records and loads the header fields and the
 * entryentity cost-object field it needs.
 */
package kd.macc.sca.opplugin.feealloc;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class MatAllocateOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        // All checks live in MatAllocateOpValidator; this plugin only registers it.
        e.addValidator(new MatAllocateOpValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // The validator works on entities loaded with these fields, so any new field it reads must
        // be added here.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("alloctype");
        fieldKeys.add("costobject");
        fieldKeys.add("costcenter");
        fieldKeys.add("usetype");
        fieldKeys.add("allocstatus");
        fieldKeys.add("useamount");
        fieldKeys.add("useqty");
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.costobejctentry");
        fieldKeys.add("amount");
        fieldKeys.add("qty");
        fieldKeys.add("price");
        fieldKeys.add("costdriver");
        fieldKeys.add("billstatus");
        fieldKeys.add("auditdate");
        fieldKeys.add("appnum");
        fieldKeys.add("manuorg");
        fieldKeys.add("costaccount");
        fieldKeys.add("period");
    }
}
