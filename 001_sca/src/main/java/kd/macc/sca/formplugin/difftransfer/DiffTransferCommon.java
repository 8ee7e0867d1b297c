/*
 * Opens bill lists in a new main tab, either filtered by query conditions or restricted to given
 * primary keys.
 */
package kd.macc.sca.formplugin.difftransfer;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class DiffTransferCommon {

    /**
     * @see 按过滤条件展示单据列表
     * @param view
     *            视图
     * @param formId
     *            列表标识
     * @param qfList
     *            列表过滤
     */
    public static void showBill(IFormView view, String formId, List<QFilter> qfList) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId(formId);
        // The filters are applied to the bos_list form showing formId exactly as given.
        param.getListFilterParameter().setQFilters(qfList);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }
    
    /**
     * @see 根据单据id展示单据
     * @param view
     * @param formId
     * @param pkIds
     */
    public static void showBillByPkId(IFormView view, String formId, Set<Long> pkIds, List<QFilter> qfList) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId(formId);
        // The list gets a fixed caption and these custom parameters, and only the supplied primary
        // keys are shown through link query.
        param.setCaption(ResManager.loadKDString("标准成本差异单", "DiffTransferCommon_0",
                "macc-sca-form"));
        param.setCustomParam("pageType", "purchasespread");
        param.setCustomParam("sqlQuery", "true");
        param.setCustomParam("isShowTitle", "true");
        // Each id is added as a link-query key, and an empty set adds none.
        pkIds.forEach(t->param.addLinkQueryPkId(t));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }
}
