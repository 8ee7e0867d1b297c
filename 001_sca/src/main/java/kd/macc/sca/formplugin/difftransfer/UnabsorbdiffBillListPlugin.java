/*
 * List plugin for difference collection bills. It shows cost account options for the first
 * selected org, narrows the list by the manufacturing org filter and sorts it by bill number in
 * descending order. After the rd_trackdown operation it opens the cost adjustment bills whose
 * entries name any selected bill as their source.
 */
package kd.macc.sca.formplugin.difftransfer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * 分摊差异归集列表插件
 */
public class UnabsorbdiffBillListPlugin extends BaseOrgAndCostAccountListPlugin {
    private static final String TBLTRACK = "tbltrack";
    private static final String SOURCEBILL = "sourcebill";
    private static final String ENTRYSOURCEBILL = "entryentity.entrysourcebill";
    private static final String RD_TRACKDOWN = "rd_trackdown";

    @Override
    public void initialize() {
        super.initialize();
        // Registers the tbltrack toolbar item so its clicks reach itemClick.
        addItemClickListeners(TBLTRACK);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "tbltrack":
            case "trackdown":
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case RD_TRACKDOWN:
                // Down tracking runs after the operation completes and reads the list's current
                // selection.
                track();
                break;
            default:
                break;
        }
    }

    @Override
    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId) {
        // Only the first org in the list decides the cost account options; with none, an empty
        // list is returned.
        if (!CadEmptyUtils.isEmpty(orgId)) {
            Long id = Long.valueOf(orgId.get(0).toString());
            return StartCostHelper.getCostAccountItems(id, AppIdHelper.getCurAppNum(this.getView()));
        }
        return new ArrayList<>();
    }

    // 按生产组织过滤，并按单据编号倒序
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The manufacturing org condition is added only when getManuOrgQFilter returns one;
        // otherwise the base filters are left unchanged.
        QFilter manuOrgQFilter = getManuOrgQFilter();
        if(manuOrgQFilter!=null) {
            e.getQFilters().add(manuOrgQFilter);
        }
        // Descending bill number puts the highest numbers at the top of the list.
        e.setOrderBy("billno desc");
    }

    private void track() {
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if(CadEmptyUtils.isEmpty(selectedRows)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要下查的数据。","UnabsorbdiffBillListPlugin_0","macc-sca-form", new Object[0]));
            return ;
        }
        // A set is used because several selected rows can share a bill number; each number is
        // queried once.
        Set<String> billnoList = new HashSet<>();
        for(ListSelectedRow row : selectedRows){
            billnoList.add(row.getBillNo());
        }
        List<QFilter> qfList = new ArrayList<>();
        // Adjustment bills match when any of their entries carries one of the selected bill
        // numbers in srcbillnum.
        qfList.add(new QFilter("entryentity.srcbillnum", "in", billnoList));

        DynamicObjectCollection costAdjusts = QueryServiceHelper.query(
                "cal_costadjust_subentity" , "id",
                qfList.toArray(new QFilter[0]));
        if(costAdjusts == null || costAdjusts.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("没有下查的单据。",
                    "UnabsorbdiffBillListPlugin_1", "macc-sca-form", new Object[0]));
            return;
        }
        Set<Long> pkIds = new HashSet<>();
        costAdjusts.forEach(t->{
            pkIds.add(t.getLong("id"));
        });

        // The same filter list goes with the ids so the opened list applies the same source bill
        // condition.
        DiffTransferCommon.showBillByPkId(this.getView(),"cal_costadjust_subentity",pkIds,qfList);
    }
}
