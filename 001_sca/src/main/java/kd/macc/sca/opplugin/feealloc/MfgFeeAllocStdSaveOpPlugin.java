/*
 * Adds the save validator for manufacturing fee allocation standards and tidies each record before
 * the transaction. When allocmold is not "C", execondition is cleared. Then, in every entry,
 * sub-entries lacking the target that isbeneficiary calls for are dropped: the beneficiary cost
 * center when the flag is set, the cost center group otherwise. onPreparePropertys loads the
 * fields both steps read.
 */
package kd.macc.sca.opplugin.feealloc;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class MfgFeeAllocStdSaveOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new MfgFeeAllocStdSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            boolean isBeneficiary = dataEntity.getBoolean("isbeneficiary");
            String allocType = dataEntity.getString("allocmold");
            // Only allocation type C keeps an execution condition.
            if (!allocType.equals("C")) {
                dataEntity.set("execondition", null);
            }
            //删除受益成本中心或成本中心组为空的子分录
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");

            for (DynamicObject entry : entrys) {
                DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
                // Rows are collected during the loop and removed afterwards, because removing them
                // inside the for-each over the same collection would disturb the iteration.
                Set<DynamicObject> nullRow = new HashSet<>();
                for (DynamicObject subentry : subEntrys) {
                    // A masterid of 0 counts as empty. A row with both fields empty is dropped
                    // regardless of the flag. For example, with isbeneficiary true,
                    // benefcostcenter set and centergroup 0, the row is kept.
                    if (subentry.getLong("benefcostcenter.masterid") == 0L
                            && subentry.getLong("centergroup.masterid") == 0L) {
                        nullRow.add(subentry);
                        continue;
                    }
                    if (isBeneficiary && subentry.getLong("benefcostcenter.masterid") == 0L) {
                        nullRow.add(subentry);
                        continue;
                    }
                    if (!isBeneficiary && subentry.getLong("centergroup.masterid") == 0L) {
                        nullRow.add(subentry);
                    }

                }
                // Entries with no invalid rows are unchanged, because removeAll with an empty set
                // removes nothing.
                subEntrys.removeAll(nullRow);
            }
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity");
        fieldKeys.add("subentryentity");
        fieldKeys.add("costcenter");
        fieldKeys.add("benefcostcenter");
        fieldKeys.add("manuorg");
        fieldKeys.add("issender");
        fieldKeys.add("isexpense");
        fieldKeys.add("isbeneficiary");
        fieldKeys.add("costcentergroup");
        fieldKeys.add("subelement");
        fieldKeys.add("expenseitem");
        fieldKeys.add("costdriver");
        fieldKeys.add("allocmold");
        fieldKeys.add("appnum");
        fieldKeys.add("execondition");
        fieldKeys.add("org");
        fieldKeys.add("centergroup");
        fieldKeys.add("entryentity.subentryentity");
    }
}
