/*
 * Fills the costaccountlist grid with enabled cost accounts for the organisations passed in the
 * "org" custom parameter, then returns the rows the user picks to the calling form. afterBindData
 * calls getCostaccount to get the accounts, then getPeriod to find each account's current period
 * in cal_sysctrlentity, and adds a row only when a period is found. beforeDoOperation handles two
 * keys. On confirm it checks the selection, sends the chosen row objects back with
 * returnDataToParent and closes; on cancel it only closes.
 */
package kd.macc.sca.formplugin.feealloc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MatAllocateImportEditPlugin extends AbstractFormPlugin {
    /**
     * Key of the entry grid; each row holds org, costaccount and currentperiod.
     */
    private static final String COSTACCOUNTLIST = "costaccountlist";
    /**
     * Entity that getPeriod queries for an account's current period.
     */
    private static final String CAL_SYSCTRLENTITY = "cal_sysctrlentity";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        List<Object> orgId = (List<Object>)fsp.getCustomParam("org");
        // Without org ids in the show parameters, the grid stays as it was bound.
        if (CadEmptyUtils.isEmpty(orgId)) {
            return;
        }
        DynamicObjectCollection costaccounts = this.getCostaccount(orgId);
        int entrySize = costaccounts.size();
        // With no enabled accounts, existing rows are kept and showorg is left unset.
        if (entrySize <= 0) {
            return;
        }
        // Existing rows are cleared so that binding again does not append duplicates.
        if (model.getEntryRowCount(COSTACCOUNTLIST) > 0) {
            model.deleteEntryData(COSTACCOUNTLIST);
        }
        // currIndex counts only the rows actually created, so skipped accounts leave no gaps. For
        // example, if the second of three accounts has no period, the third is written to index 1.
        int currIndex = 0;
        Long firstOrgId = null;
        for (int i = 0; i < entrySize; i++) {
            DynamicObject costaccount = costaccounts.get(i);
            Long costaccountId = costaccount.getLong("costaccount");
            Long periodId = this.getPeriod(costaccount.getLong("org"), costaccountId);
            if (periodId != null) {
                model.createNewEntryRow(COSTACCOUNTLIST);
                model.setValue("org", costaccount.getLong("org"), currIndex);
                if (firstOrgId == null) {
                    firstOrgId = costaccount.getLong("org");
                }
                model.setValue("costaccount", costaccountId, currIndex);
                model.setValue("currentperiod", periodId, currIndex);
                currIndex++;
            }
        }
        // 默认显示第一行的核算组织
        model.setValue("showorg", firstOrgId != null ? firstOrgId : ((DynamicObject)costaccounts.get(0)).getLong("org"));
        this.getView().updateView("showorg");
        this.getView().updateView(COSTACCOUNTLIST);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate)e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "confirm":
                EntryGrid entrygrid = (EntryGrid)this.getControl(COSTACCOUNTLIST);
                int[] selectRows = entrygrid.getSelectRows();
                // Confirm with no selected rows is cancelled and a tip is shown.
                if (selectRows == null || selectRows.length == 0) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请选择数据后再确认。", "MatAllocateImportEditPlugin_0", "macc-sca-form"));
                    return;
                }
                List<Integer> selectList = new ArrayList<Integer>(10);
                for (int i : selectRows) {
                    Integer rowIndex = i;
                    selectList.add(rowIndex);
                }
                Boolean errorMsg = Boolean.FALSE;
                List<DynamicObject> selectData = new ArrayList<>();
                DynamicObjectCollection rows = this.getModel().getEntryEntity(COSTACCOUNTLIST);
                for (DynamicObject row : rows) {
                    // Selected indexes start at 0 while seq starts at 1, so selecting indexes 0
                    // and 2 picks the rows with seq 1 and 3.
                    if (selectList.contains(row.getInt("seq") - 1)) {
                        Long periodId = row.getLong("currentperiod.id");
                        // A single selected row without a current period ends the scan and cancels
                        // the whole confirm; nothing is returned to the parent.
                        if (CadEmptyUtils.isEmpty(periodId)) {
                            errorMsg = Boolean.TRUE;
                            break;
                        }
                        selectData.add(row);
                    }
                }
                if (errorMsg) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("选择的数据当前期间不能为空。", "MatAllocateImportEditPlugin_1", "macc-sca-form"));
                    return;
                }
                // The parent receives the selected row objects in grid order.
                this.getView().returnDataToParent(selectData);
                this.getView().close();
                break;
            // cancel closes without returning data. Any other operation key matches no case and is
            // left alone.
            case "cancel":
                this.getView().close();
        }
    }

    /**
     * Returns null when either id is null or no control record matches. When several records
     * match, the first row's period is used.
     */
    private Long getPeriod(Long orgId, Long costaccountId) {
        if (orgId != null && costaccountId != null) {
            QFilter orgQF = new QFilter("org", "=", orgId);
            QFilter costaccountQF = new QFilter("entry.costaccount", "=", costaccountId);
            DynamicObjectCollection res = QueryServiceHelper.query(CAL_SYSCTRLENTITY, "id, entry.currentperiod AS currentperiod", new QFilter[]{orgQF, costaccountQF});
            return res != null && res.size() != 0 ? ((DynamicObject)res.get(0)).getLong("currentperiod") : null;
        } else {
            return null;
        }
    }

    private DynamicObjectCollection getCostaccount(List<Object> orgIdList) {
        // 根据核算组织和业务体获取启用的成本账簿
        String selectFields = "id AS costaccount, calorg As org";
        // 排序的优先原则：先按是否启用标准成本倒序，再按成本账簿编码升序
        String orderby = "enablestandardcost DESC, number ASC";
        // Falls back to the app id "sca" when the form was opened without one. Accounts come back
        // ordered with standard-cost accounts first, then by number.
        QFilter filter = StartCostHelper.getEnabledCostAccountIdsFilter(orgIdList, getView().getFormShowParameter().getAppId() == null ? "sca" : getView().getFormShowParameter().getAppId());
        QFilter isEnabledFilter = new QFilter("enable", "=", Boolean.TRUE);
        return QueryServiceHelper.query("cal_bd_costaccount", selectFields, new QFilter[]{filter, isEnabledFilter}, orderby);
    }
}
