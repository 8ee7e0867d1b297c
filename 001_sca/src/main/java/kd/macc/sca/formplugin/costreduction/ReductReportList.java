/*
 * Sets the caption of a reduction report opened from the list, based on that report's billtype
 * read by id.
 */
package kd.macc.sca.formplugin.costreduction;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReductReportList extends AbstractListPlugin {


    /**
     * billtype "2" gets the reduction calculation report caption and any other value gets the
     * legality check caption; when no row matches the id, the caption is left unchanged.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter parameter = e.getParameter();
        Object pkId = parameter.getPkId();
        DynamicObject dyn = QueryServiceHelper.queryOne("sca_reductreport", "billtype",
            new QFilter[] {new QFilter("id", "=", pkId)});
        if (dyn != null) {
            String billtype = dyn.getString("billtype");
            if ("2".equals(billtype)) {
                parameter
                    .setCaption(ResManager.loadKDString("实际成本还原计算报告", "ReductReportList_3", "macc-sca-form", new Object[0]));

            } else {
                parameter.setCaption(
                    ResManager.loadKDString("实际成本还原计算合法性检查报告", "ReductReportList_4", "macc-sca-form", new Object[0]));
            }
        }
    }
}
