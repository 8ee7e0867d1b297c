/*
 * Fills the organization and cost account of a new bill from the custom params sent by the list
 * page. It also sets the production organization field ("prdorg") from the forwarded restore
 * dimension: "B" shows it and makes it mandatory, any other non-empty value hides it, and no value
 * shows it as optional.
 */
package kd.macc.sca.formplugin.costreduction;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CommonSetOrgCostAccountPlugin extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        BillShowParameter fsp = (BillShowParameter) this.getView().getFormShowParameter();
        Object org = fsp.getCustomParam("org");
        Object costaccount = fsp.getCustomParam("costaccount");
        // Each value is set only when it was passed, so opening the bill without it leaves the
        // model's default.
        if (org != null) {
            this.getModel().setValue("org", org);
        }
        if (costaccount != null) {
            this.getModel().setValue("costaccount", costaccount);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String restoredimension = (String) this.getView().getFormShowParameter().getCustomParam("restoredimensioncache");
        // With no dimension forwarded, the field is shown but not made mandatory.
        if (CadEmptyUtils.isEmpty(restoredimension)) {
            this.getView().setVisible(Boolean.TRUE, "prdorg");
        } else {
            if ("B".equals(restoredimension)) {
                this.getView().setVisible(Boolean.TRUE, "prdorg");
                ((BasedataEdit) this.getControl("prdorg")).setMustInput(true);
            } else {
                this.getView().setVisible(Boolean.FALSE, "prdorg");
            }
        }
    }
}
