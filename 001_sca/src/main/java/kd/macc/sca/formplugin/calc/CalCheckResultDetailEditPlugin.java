/*
 * Opens the form in view mode on the record whose primary key arrives as the "entryId" custom
 * param, unless that id is 0.
 */
package kd.macc.sca.formplugin.calc;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CalCheckResultDetailEditPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        BillShowParameter param = (BillShowParameter) this.getView().getFormShowParameter();
        Long entryId = (Long)this.getView().getFormShowParameter().getCustomParam("entryId");
        // With entryId 0 the method returns before super.initialize(), so neither the pk nor the
        // status is set.
        if (entryId == 0L)
            return;
        else{
            param.setPkId(entryId);
            param.setStatus(OperationStatus.VIEW);
        }
        super.initialize();
    }

}
