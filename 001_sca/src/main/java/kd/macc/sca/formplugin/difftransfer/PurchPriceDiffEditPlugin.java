/*
 * Edit form for purchase price difference adjustment bills. It locks the basic info and advconap
 * areas when source is "1". Its "searchup" button opens the cost adjustment record that the bill's
 * sourcebill points to.
 */
package kd.macc.sca.formplugin.difftransfer;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.macc.cad.common.utils.SrcBillShowerUtils;

/**
 * @description: 采购价差调整单-编辑界面
 */
public class PurchPriceDiffEditPlugin extends AbstractBillPlugIn {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object source = this.getModel().getValue("source");
        // The value is compared as a string, so any type whose toString is "1" triggers the lock.
        if (source != null && "1".equals(source.toString())) {
            String[] enableName = new String[] {"fs_baseinfo", "advconap"};
            this.getView().setEnable(Boolean.FALSE, enableName);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "searchup":
                showManuBill();
                break;
        }
    }
    /**
     * 上查
     */
    private void showManuBill() {
        // The sourcebill value is cast to Long, and null or 0 is treated as having no internal
        // source, so a tip is shown instead of opening a bill.
        Object sourceBill = this.getModel().getValue("sourcebill");
        Long id = (Long) sourceBill;
        if ((id == null) || (id == 0L)) {
            this.getView().showTipNotification(ResManager.loadKDString("该单据不是来源于内部系统引入，不能上查。",
                    "PurchPriceDiffEditPlugin_0", "macc-sca-form"));
            return;
        }
        List<Object> ids = new ArrayList<>(10);
        ids.add(sourceBill);
        SrcBillShowerUtils.showSearchUpBill(this.getView(), "cal_costadjust_subentity", ids);
    }
}
