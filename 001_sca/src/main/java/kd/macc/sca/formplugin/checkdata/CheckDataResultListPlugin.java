/*
 * Opens result rows read-only, limits the list by app id and, when given, by task ids, and sorts
 * newest check first.
 */
package kd.macc.sca.formplugin.checkdata;

import kd.bos.bill.OperationStatus;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.helper.AppIdHelper;

/**
 * 数据检查结果列表
 * 
 *
 */
public class CheckDataResultListPlugin extends AbstractListPlugin {

    public void beforeShowBill(BeforeShowBillFormEvent e) {
        e.getParameter().setStatus(OperationStatus.VIEW);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(AppIdHelper.getAppIdFilter(this.getView()));
        // The task form's view-result button passes an array holding the task id; when the list is
        // opened otherwise this is absent and no task filter applies.
        Object planIds = this.getView().getFormShowParameter().getCustomParam("planids");
        if (planIds != null) {
            e.getQFilters().add(new QFilter("checktask", "in", planIds));
        }
        e.setOrderBy("checktime desc");
    }

}
