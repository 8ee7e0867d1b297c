// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.utils.SrcBillShowerUtils (trace up to source bills).
package kd.macc.cad.common.utils;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class SrcBillShowerUtils {

    /** Opens the source bill when one id is given, otherwise the list of the source bills; a bos_billtype id stands for its form. */
    public static void showSearchUpBill(IFormView view, String entityNumber, List<Object> billIds) {
        kd.bos.dataentity.entity.DynamicObject billType = entityNumber != null && entityNumber.matches("\\d+") ? kd.bos.servicehelper.QueryServiceHelper
                .queryOne("bos_billtype", "billformid", new QFilter[]{new QFilter("id", "=", Long.valueOf(entityNumber))}) : null;
        if (billType != null) {
            entityNumber = billType.getString("billformid");
        }
        if (billIds == null || billIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("没有找到来源单据。", "SrcBillShowerUtils_0", "macc-cad-common"));
            return;
        }
        if (billIds.size() == 1) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(entityNumber);
            parameter.setPkId(billIds.get(0));
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(parameter);
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entityNumber);
        ListFilterParameter filter = new ListFilterParameter();
        filter.setFilter(new QFilter("id", "in", billIds));
        parameter.setListFilterParameter(filter);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /** Same as showSearchUpBill; the callers always pass null as the last argument. */
    public static void showSearchUpBillOrList(IFormView view, String entityNumber, List<Object> billIds, Object unused) {
        showSearchUpBill(view, entityNumber, billIds);
    }
}
