/*
 * Serves as the list page for setting organization and cost account records, and hands its
 * selections to the bill form it opens. Before the "tblnew" button runs, validateTblNew checks
 * three things in order: that an accounting organization is selected, that a cost account is
 * selected, and that a cost parameter exists. On success it caches that parameter's restore
 * dimension. beforeShowBill then forwards the organization, the cost account and the cached
 * dimension as custom params to the bill form. The cost account dropdown is filled from
 * sca_startstdcost rows for the first selected organization.
 */
package kd.macc.sca.formplugin.costreduction;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.helper.CostReductHelper;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

import net.sf.json.JSONArray;

public class CommonSetOrgCostAccountList extends BaseOrgAndCostAccountListPlugin {
    /**
     * Page-cache key filled by validateTblNew and forwarded by beforeShowBill; the bill plugin
     * reads the same literal key from its custom params.
     */
    private final static String RESTOREDIM_CACHE_KEY = "restoredimensioncache";

    @Override
    protected String getOrgFileName() {
        return "null";
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The restore dimension is only in the page cache if validateTblNew succeeded earlier on
        // this page; otherwise it is forwarded as whatever the cache holds.
        BillShowParameter parameter = e.getParameter();
        parameter.setCustomParam("org", getSelectOrgId());//获取界面上选中组织
        parameter.setCustomParam("costaccount", getPageCache().get("costaccount"));//获取界面上选中成本账簿
        parameter.setCustomParam(RESTOREDIM_CACHE_KEY, getPageCache().get(RESTOREDIM_CACHE_KEY));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only "tblnew" is validated; every other toolbar item passes through unchanged.
        switch (itemKey) {
            case "tblnew":
                this.validateTblNew(evt);
                break;
            default:
        }
    }

    /**
     * 新增校验
     *
     * @param evt 事件
     */
    private void validateTblNew(BeforeItemClickEvent evt) {
        // The checks stop at the first failure, which shows a tip and cancels the click so the
        // bill form never opens.
        Long orgId = this.getSelectOrgId();
        if (CadEmptyUtils.isEmpty(orgId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织", "CommonSetOrgCostAccountList_0", "macc-sca-form",
                    new Object[0]));
            evt.setCancel(true);
            return;
        }
        String costaccountId = this.getPageCache().get("costaccount");
        if (CadEmptyUtils.isEmpty(costaccountId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿", "CommonSetOrgCostAccountList_1", "macc-sca-form",
                    new Object[0]));
            evt.setCancel(true);
            return;
        }
        // 成本参数设置了计算维度，则“生产组织”必录，且存入cache
        DynamicObject dynamicObject = CostReductHelper.getCostParam(orgId, Long.valueOf(costaccountId), this.getView().getFormShowParameter().getAppId());
        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前成本账簿没有维护实际成本还原计算维度，请先在成本参数-成本核算参数进行维护", "CommonSetOrgCostAccountList_2", "macc-sca-form",
                    new Object[0]));
            evt.setCancel(true);
        } else {
            // Cached so that the following beforeShowBill can pass the dimension on to the bill
            // form.
            this.getPageCache().put(RESTOREDIM_CACHE_KEY, dynamicObject.getString("restoredimension"));
        }
    }

    /**
     * 获取选中的核算组织
     *
     * @return java.lang.Long
     */
    private Long getSelectOrgId() {
        // The organization selection is cached as JSON array text, and only its first element is
        // used; for example "[101,202]" yields 101, while an empty array or empty text yields
        // null.
        String orgId = this.getPageCache().get(ORG_FIELD);
        if (CadEmptyUtils.isEmpty(orgId)) {
            return null;
        }
        JSONArray orgArr = JSONArray.fromObject(orgId);
        if (orgArr.size() > 0) {
            return orgArr.getLong(0);
        }
        return null;
    }

    @Override
    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId) {
        // With no organization selected, the dropdown is left empty.
        if(CollectionUtils.isEmpty(orgId)) {
            return new ArrayList(1);
        }
        String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name";
        QFilter filter = new QFilter("org", "=", Long.parseLong(orgId.get(0).toString()));
        // Keeps only enabled entries that have gone through the cost opening table and whose cost
        // account itself is enabled.
        filter.and("entryentity.isenabled", "=", true);
        //是否经过成本期初表
        filter.and("entryentity.isinit", "=", true);
        filter.and("entryentity.costaccount.enable","=", true);
        String appnum = AppIdHelper.getCurAppNum(getView());
        // The app filter is applied only when the current app number is non-empty, so without one,
        // rows from all apps match.
        if(!StringUtils.isEmpty(appnum))
            filter.and("appnum","=",appnum);
        // Rows are ordered with the main account first, then by cost account number, and the
        // dropdown keeps that order.
        DynamicObjectCollection dObjectCollec = QueryServiceHelper.query("sca_startstdcost", fields, filter.toArray(), "entryentity.costaccount.ismainaccount desc,entryentity.costaccount.number");
        List<ComboItem> costAccountItems = new ArrayList();
        for (DynamicObject dy : dObjectCollec) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(dy.getString("name")));
            item.setValue(dy.getString("id"));

            // The query returns one row per entry, so the same account can repeat; an item is
            // skipped if ComboItem's equals finds it already in the list.
            if (!costAccountItems.contains(item)) {
                costAccountItems.add(item);
            }
        }
        return costAccountItems;
    }
}
