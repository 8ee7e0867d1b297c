/*
 * List plugin for absorbed-cost adjustment bills. It limits the cost-account dropdown to accounts
 * that the first selected org has started for "sca". When a bill opens, it passes the cached org,
 * manuorg and costaccount values to it. It refreshes the list when a "calresult" child form
 * closes. The list query gets an optional manufacturing-org filter and is sorted by bill number,
 * newest first.
 */
package kd.macc.sca.formplugin.calc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * 调整分配金额
 */
public class AbsorbCostAdjustListPlugin extends BaseOrgAndCostAccountListPlugin {

    private Log logger = LogFactory.getLog(AbsorbCostAdjustListPlugin.class);

    private static String[] resSelectFields = {"period",
            "org",
            "manuorg",
            "costaccount",
            "costcenter",
            "costobject",
            "resource",
            "currency",
            "element",
            "subelement",
            "manubill",
            "manuentryseq",
            "absorbamount"};


    @Override
    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId) {
        // Only the first selected org is used; an empty selection yields an empty item list
        // instead of a lookup.
        if (!CadEmptyUtils.isEmpty(orgId)) {
            // Going through toString() accepts either a Long or a String id, for example "100"
            // becomes 100L.
            Long id = Long.valueOf((orgId.get(0).toString()));
            return StartCostHelper.getCostAccountItems(id, "sca");
        }
        return new ArrayList<>();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter bsp = e.getParameter();
        // The three page-cache values are forwarded to the bill being opened as custom params
        // under the same keys, so the bill can read them back.
        String acctOrg = (String) getPageCache().get("org");
        String manuorg = (String) getPageCache().get("manuorg");
        String costCenter = (String) getPageCache().get("costaccount");
        bsp.setCustomParam("org", acctOrg);
        bsp.setCustomParam("manuorg", manuorg);
        bsp.setCustomParam("costaccount", costCenter);
    }

    /**
     * 关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only "calresult" triggers a list refresh; "caldata" and any other action id leave the
        // list as it is.
        switch (actionId) {
            case "caldata": {
                break;
            }
            case "calresult": {
                this.getView().invokeOperation("refresh");
                break;
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The base class may return no manufacturing-org filter, in which case only the inherited
        // filters apply.
        QFilter manuOrgQFilter = getManuOrgQFilter();
        if (manuOrgQFilter != null) {
            e.getQFilters().add(manuOrgQFilter);
        }
        e.setOrderBy("billno desc");
    }
}
