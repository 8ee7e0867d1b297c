/*
 * Loads the org, manuorg, period and costaccount fields on each entity before the delete runs, and
 * registers EquivalentDeleteValidator, which reads org, period and costaccount to decide whether
 * each record may be deleted.
 */
package kd.macc.sca.opplugin.equivalent;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class EquivalentDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("manuorg");
        fieldKeys.add("period");
        fieldKeys.add("costaccount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new EquivalentDeleteValidator());
    }
}
