/*
 * Backs the list of overhead allot cost bills. setFilter limits rows to the current app, adds the
 * base class's manuorg filter when there is one, and sorts by org number then bill number.
 * Creating a bill is refused until an accounting org has been picked, which is read from the page
 * cache under the base class's ORG_FIELD key. The org and cost center combo overrides feed the
 * base class's filter bar.
 */
package kd.macc.sca.formplugin.restore;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.formplugin.base.BaseOrgAndCostCenterFilterList;

public class OverHeadAllotCostListPlugin extends BaseOrgAndCostCenterFilterList {

    @Override
    public void setFilter(SetFilterEvent e) {
        e.setOrderBy("org.number asc,billno asc");// 列表排序
        e.addCustomQFilter(new QFilter("appnum", "=",
                getView().getFormShowParameter().getAppId()));

        QFilter manuOrgQFilter = getManuOrgQFilter();
        if (manuOrgQFilter != null) {
            // The manuorg filter is added only when the base class returns one.
            e.getQFilters().add(manuOrgQFilter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the new operation is checked; other operations pass unchanged.
        if ("new".equals(operateKey)) {
            boolean isValid = checkOrg();
            if(!isValid){
                args.setCancel(true);
            }
            return ;
        }
    }

    private boolean checkOrg() {
        String orgId = getPageCache().get(ORG_FIELD);
        if (CadEmptyUtils.isEmpty(orgId)) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择核算组织。",
                            "OverHeadAllotCostListPlugin_0", "macc-sca-form", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        listColumns = args.getListColumns();
        for (IListColumn column : listColumns) {
            // Columns are matched by their toString value; the first one equal to billno is pinned
            // and the loop stops.
            if (column.toString().equals("billno")) {
                column.setFixed(true);
                break;
            }
        }
    }

    @Override
    protected List<ComboItem> getCostCenterComboItemList(String orgId) {
        // The combo offers only cost centers of the single org duty id given here.
        Long orgduty = 4L;
        List<Long> orgdutys = new ArrayList<>();
        orgdutys.add(orgduty);
        return getCostCenterComboItemListBy(orgId, orgdutys);
    }

    @Override
    protected List<ComboItem> getORGComboItemList() {
        // Org choices come from OrgHelper for this entity and the current app, with the fixed id
        // passed as given.
        return OrgHelper.getOrgComboItems("sca_overheadallotcost", "47150e89000000ac", getView().getFormShowParameter().getAppId());
    }
}
