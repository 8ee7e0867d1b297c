/*
 * Backs the list of manufacturing fee allocation standards. Records are sorted by org number and
 * bill number and filtered to the current app and the org filter. Creating a record, and the
 * "updatedata" operation, both need an org in the page cache. Otherwise the user gets a tip and
 * nothing happens. "updatedata" keeps only the first entry of each assist-product allocation
 * standard of that org, saves the records, then refreshes the list. Cost center lookups in the
 * filter panel are limited to enabled centers of the chosen org, and the billno column is fixed in
 * place.
 */
package kd.macc.sca.formplugin.feealloc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.enums.ScaAllocEnum;
import kd.macc.sca.formplugin.base.BaseOrgAndCostCenterFilterList;

/**
 * 制造费用分配标准（单据）ListPlugin
 */
public class MfgFeeAllocStdListPlugin extends BaseOrgAndCostCenterFilterList {

    @Override
    public void setFilter(SetFilterEvent e) {
        // 设置默认的排序
        e.setOrderBy("org.number asc,billno asc");
        // The custom filter always limits the list to records of the app this list was opened
        // from.
        e.addCustomQFilter(new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId()));
        // 核算组织过滤条件
        QFilter manuOrgQFilter = getManuOrgQFilter();
        if (manuOrgQFilter != null) {
            e.getQFilters().add(manuOrgQFilter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("new".equals(operateKey)) {
            boolean isValid = this.checkOrg();
            if (!isValid) {
                // Cancelling here stops the new-record form from opening until an org is selected.
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "updatedata":
                // The org is checked first because updatedata parses the cached org id as a number
                // and cannot work without it.
                boolean isValid = this.checkOrg();
                if (!isValid) {
                    return;
                }
                this.updatedata();
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("数据升级成功。", "MfgFeeAllocStdListPlugin_0", "macc-sca-form", new Object[0]));
                break;
        }
    }

    private void updatedata() {
        Long orgId = Long.parseLong(this.getPageCache().get(ORG_FIELD));
        // Only records of the assist-product allocation type that belong to the cached org are
        // changed.
        QFilter filter = new QFilter("allocmold", "=", ScaAllocEnum.ASSIST_PRODUCT_ALLOC.getValue());
        filter.and("org", "=", orgId);
        DynamicObjectCollection ele = QueryServiceHelper.query("sca_mfgfeeallocstdnew", "id", new QFilter[]{filter});
        List<Long> ids = new ArrayList<>();
        for (DynamicObject el : ele) {
            ids.add(el.getLong("id"));
        }
        DynamicObject[] updateData = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("sca_mfgfeeallocstdnew"));
        for (DynamicObject dynObj : updateData) {
            DynamicObjectCollection entry = dynObj.getDynamicObjectCollection("entryentity");
            if (entry.size() > 1) {
                // Entries are removed from the end down to index 1, so removing one does not shift
                // the ones still to be removed. With three entries, index 2 goes first, then index
                // 1, leaving only index 0.
                for (int i = entry.size() - 1; i > 0; i--) {
                    entry.remove(i);
                }
            }
        }
        // All loaded records are saved, including those that already had a single entry.
        SaveServiceHelper.save(updateData);
    }

    private boolean checkOrg() {
        String orgId = this.getPageCache().get(ORG_FIELD);
        if (CadEmptyUtils.isEmpty(orgId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "MfgFeeAllocStdListPlugin_1", "macc-sca-form", new Object[0]));
            return false;
        }
        return true;
    }
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {
        super.beforeCreateListColumns(o);
        List<IListColumn> listColumns = o.getListColumns();
        listColumns = o.getListColumns();
        for(IListColumn column: listColumns) {
            // The column is matched by its toString value, and only the first match is fixed.
            if (column.toString().equals("billno")) {
                column.setFixed(true);
                break;
            }
        }
    }
    @Override
    protected List<ComboItem> getCostCenterComboItemList(String orgId) {
        return getCostCenterComboItemListBy(orgId, null);
    }
    
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Every filter field whose name starts with costcenter gets the org condition. If no org
        // is cached, no condition is added.
        if (fieldName.startsWith("costcenter")) {
            String orgId = this.getPageCache().get(ORG_FIELD);
            if (StringUtils.isNotBlank(orgId)) {
                // 加上对应核算组织过滤条件。
                args.getQfilters().add(new QFilter("accountorg", "=", Long.parseLong(orgId)).and(new QFilter("enable","=","1")));
            }
        }
    }
    
    @Override
    protected List<ComboItem> getORGComboItemList() {
        // The org options come from OrgHelper for this entity, the given id string and the current
        // app.
        return OrgHelper.getOrgComboItems("sca_mfgfeeallocstdnew", "47150e89000000ac", this.getView().getFormShowParameter().getAppId());
    }
}
