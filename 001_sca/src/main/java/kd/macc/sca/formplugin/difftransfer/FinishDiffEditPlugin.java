/*
 * Drives the finished-difference confirmation form. After binding, it marks the data unchanged and
 * shows the factory field only for organisations that use multiple factories. After the drill-down
 * operation, it looks up cost adjustment bills created from this bill number and opens them in a
 * list.
 */
package kd.macc.sca.formplugin.difftransfer;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * @see 完工差异确认
 */
public class FinishDiffEditPlugin extends BaseOrgAndCostAccountListPlugin {

    private static final String BAR_TRACKDOWN = "bar_trackdown";
    /**
     * Operation key that triggers the drill-down.
     */
    private static final String RD_TRACKDOWN = "rd_trackdown";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Resets the changed flag so that the freshly bound data is not treated as unsaved edits.
        getModel().setDataChanged(false);

        changManuorgStatus();

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case RD_TRACKDOWN:
                trackdown();
                break;
            default:
                break;
        }
    }

    /**
     * @see 下查
     */
    private void trackdown() {
        String billno = (String) getModel().getValue("billno");
        List<QFilter> qfList = new ArrayList<>();
        // Matches cost adjustment bills that have an entry naming this bill number as its source;
        // the set below holds each bill id once even when several entries match.
        qfList.add(new QFilter("entryentity.srcbillnum", "=", billno));
        DynamicObjectCollection costAdjusts = QueryServiceHelper.query("cal_costadjust_subentity", "id", qfList.toArray(new QFilter[0]));
        if(costAdjusts != null && !costAdjusts.isEmpty()) {
            Set<Long> pkIds = new HashSet<Long>();
            costAdjusts.forEach(t->pkIds.add(t.getLong("id")));
            DiffTransferCommon.showBillByPkId(getView(), "cal_costadjust_subentity", pkIds, qfList);
        } else {
            // With no matches, only a tip is shown and no list opens.
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有下查的单据。", "FinishDiffEditPlugin_0", "macc-sca-form"));
        }
    }
    

    /**
     * @see 修改厂别的显示状态
     */
    private void changManuorgStatus() {
        DynamicObject accountorg = (DynamicObject) getModel().getValue("org");
        // The factory field is hidden when no organisation is set.
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
            getView().setVisible(true, new String[] {"manuorg"});
        } else {
            getView().setVisible(false, new String[] {"manuorg"});
        }
    }
}
