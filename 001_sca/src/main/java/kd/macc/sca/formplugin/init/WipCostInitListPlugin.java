/*
 * Controls a work-in-progress cost list by the init state of the chosen cost account. Before a
 * delete click or a new/copy operation, the code looks up the cost account's row in
 * sca_startstdcost and cancels the action when that row is missing or already flagged isinit. The
 * list shows only entries with datatype "2", and export drops datatype "1" entries from each bill.
 * Org and cost account come from the page cache keys "org" (a JSON array) and "costaccount", and
 * are also passed to any bill opened from the list.
 */
package kd.macc.sca.formplugin.init;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.EntityUtil;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * @Description 在产品成本初始化
 */
public class WipCostInitListPlugin extends BaseOrgAndCostAccountListPlugin {

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);
        String itemKey = e.getItemKey();
        switch (itemKey) {
            case "tbldel":
                // A null result means checkCostAccountInit has already shown a tip, so the click
                // is cancelled without a second message.
                Boolean initFlag = checkCostAccountInit();
                if (initFlag == null) {
                    e.setCancel(true);
                    return;
                }
                // False means the start record has isinit set, so deletion is blocked and a tip is
                // shown; the case then falls through to the empty default.
                if (!initFlag) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("\u5220\u9664\u5931\u8d25\u3002\u8be5\u6210\u672c\u8d26\u7c3f\u5df2\u7ecf\u7ed3\u675f\u521d\u59cb\u5316\u3002", "WipCostInitListPlugin_0", "macc-sca-form", new Object[0]));
                }
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        // New and copy share the same init check as the delete button, so none of these actions
        // can run once the cost account's start record is marked isinit.
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "new":
            case "copy":
                // 新增单据/复制前, 检查是否结束初始化
                Boolean initFlag = checkCostAccountInit();
                if (initFlag == null) {
                    e.setCancel(true);
                    return;
                }
                if (!initFlag) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("\u65b0\u589e\u5931\u8d25\u3002\u8be5\u6210\u672c\u8d26\u7c3f\u5df2\u7ecf\u7ed3\u675f\u521d\u59cb\u5316\u3002", "WipCostInitListPlugin_1", "macc-sca-form", new Object[0]));
                }
            default:
                break;
        }
    }

    /**
     * Runs the "delete" operation on sca_wipcostinit for the primary keys of the rows selected in
     * the billlistap list, then shows either a success tip or the full operation result.
     */
    private void delSelectedRow() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "sca_wipcostinit", selectedRows.getPrimaryKeyValues(), OperateOption.create());
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("\u5220\u9664\u6210\u529f\u3002", "WipCostInitListPlugin_2", "macc-sca-form", new Object[0]));
        } else {
            this.getView().showOperationResult(operationResult);
        }
    }

    /**
     * Collects the cost accounts of the selected bills and asks whether sca_startstdcost has any
     * entry for them whose isinit is still false.
     */
    private boolean existNotInitRow(ListSelectedRowCollection rows) {
        Object[] primaryKeyValues = rows.getPrimaryKeyValues();
        QFilter idQF = new QFilter("id", "in", primaryKeyValues);
        String fields = "org,costaccount";
        DynamicObjectCollection wipCosts = QueryServiceHelper.query("sca_wipcostinit", fields, new QFilter[]{idQF});
        Set<String> wipCostIdSet = new HashSet<>();
        for (DynamicObject wipCost : wipCosts) {
            wipCostIdSet.add(wipCost.getString("costaccount"));
        }
        // Only the org of the first returned bill is used, so the check fits the selection only
        // when every selected bill has that org.
        QFilter orgQF = new QFilter("org", "=", wipCosts.get(0).get("org"));
        QFilter costAccountQF = new QFilter("entryentity.costaccount", "in", wipCostIdSet);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", false);
        QFilter[] qf = {orgQF, costAccountQF, isInitFilter};
        return QueryServiceHelper.exists("sca_startstdcost", qf);
    }

    @Override
    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId) {
        // An empty org list yields null; otherwise only the first id is used, and it is cast to
        // String before Long.valueOf, so callers must pass string ids.
        if(CadEmptyUtils.isEmpty(orgId)){
            return null;
        }
        return StartCostHelper.getCostAccountItems(Long.valueOf((String) orgId.get(0)),null, AppIdHelper.getCurAppNum(this.getView()));
    }

    /**
     * 检查成本账簿是否初始化
     * @return true:未结束初始化  false:已结束初始化  null:未选择或未找到成本账簿
     */
    private Boolean checkCostAccountInit() {
        // The cost account id is read from the page cache that the base org/cost-account plugin
        // fills when the user picks filters.
        String costAccoutId = this.getPageCache().get("costaccount");
        if (CadEmptyUtils.isEmpty(costAccoutId)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6210\u672c\u8d26\u7c3f\u3002", "WipCostInitListPlugin_3", "macc-sca-form", new Object[0]));
            return null;
        }
        // Null here means no start record matches the cached org and cost account; a different tip
        // is shown and the action is refused.
        Boolean initCostAccount = isInitCostAccount(costAccoutId);
        if (initCostAccount == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u5237\u65b0\u6210\u672c\u8d26\u7c3f\u3002", "WipCostInitListPlugin_4", "macc-sca-form", new Object[0]));
            return null;
        }
        // Inverts the flag so true means "still initialising". For example, isinit = true gives
        // false, and the caller then cancels.
        return !initCostAccount;
    }

    private Boolean isInitCostAccount(String costAccoutId) {
        String orgId = this.getPageCache().get("org");
        // The cached org is a JSON array; only its first element is used, cast to String and later
        // parsed with Long.valueOf.
        List<Object> orgList = (List<Object>) SerializationUtils.fromJsonString(orgId, List.class);
        DynamicObject startstdCost = getStartstdCost((String) orgList.get(0), costAccoutId);
        // Returns null rather than false when no start record exists, so callers can tell "not
        // found" apart from "finished".
        return startstdCost != null ? startstdCost.getBoolean("isinit") : null;
    }

    private DynamicObject getStartstdCost(String orgId, String costAccoutId) {
        String fields = "entryentity.costaccount AS costaccount,entryentity.isinit AS isinit";
        QFilter orgQF = new QFilter("org", "=", Long.valueOf(orgId));
        QFilter costAccoutQF = new QFilter("entryentity.costaccount", "=", Long.valueOf(costAccoutId));
        // The query returns one row per matching entry; the first row is taken, so the result
        // depends on the query's row order when several entries match.
        DynamicObjectCollection res = QueryServiceHelper.query("sca_startstdcost", fields, new QFilter[]{orgQF, costAccoutQF});
        if (CadEmptyUtils.isEmpty(res)) {
            return null;
        }
        return res.get(0);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Sorts by cost center number, then bill number, and keeps only bills with an entry of
        // datatype "2".
        e.setOrderBy("costcenter.number ASC, billno ASC");
        e.getQFilters().add(new QFilter("entryentity.datatype", "=", "2"));
    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);
        DynamicObject[] queryValues = e.getQueryValues();
        // An empty or null export result needs no reshaping.
        if (queryValues == null || queryValues.length == 0) {
            return;
        }
        List<Long> ids = getIds(queryValues);
        Map<Long, String> dataTypeMap = getDataTypeMap(ids);
        // When no exported bill has a datatype "1" entry, the original query values are exported
        // unchanged.
        if (!dataTypeMap.values().contains("1")) {
            return;
        }
        List<DynamicObject> newValueList = new ArrayList<>(10);
        for (DynamicObject queryValue : queryValues) {
            // Each bill is rebuilt as a new object of the same entity type: header fields are
            // copied without entryentity, and the id is then set by hand because the copy skips
            // ids.
            DynamicObject newValue = BusinessDataServiceHelper.newDynamicObject(queryValue.getDataEntityType().getName());
            Set<String> ignoreKeys = new HashSet<>(16);
            ignoreKeys.add("entryentity");
            EntityUtil.copyPropertiesWithOutId(newValue, queryValue, ignoreKeys);
            // 复制属性时不含id，单独复制id
            newValue.set("id", queryValue.get("id"));
            // 处理分录，剔除数据类型为1的分录
            DynamicObjectCollection rows = queryValue.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection newRows = newValue.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : rows) {
                // dataTypeMap is keyed by entry id across all exported bills. For example, a bill
                // whose entries have datatypes 2, 1, 2 is exported with two entries.
                if ("1".equals(dataTypeMap.get(row.get("id")))) {
                    continue;
                }
                DynamicObject newRow = newRows.addNew();
                // Kept entries are copied field by field without their own id.
                EntityUtil.copyPropertiesWithOutId(newRow, row);
            }
            newValueList.add(newValue);
        }

        e.setQueryValues(newValueList.toArray(new DynamicObject[0]));
    }

    private Map<Long, String> getDataTypeMap(List<Long> ids) {
        // Yields one row per entry of each bill, so the map goes from entry id to that entry's
        // datatype.
        DynamicObjectCollection res = QueryServiceHelper.query("sca_wipcostinit",
                "id, entryentity.id AS entryid, entryentity.datatype AS datatype",
                new QFilter[]{new QFilter("id", "in", ids)});
        Map<Long, String> dataTypeMap = new HashMap<>();
        res.forEach(s -> {
            String s1 = dataTypeMap.put(s.getLong("entryid"), s.getString("datatype"));
        });
        return dataTypeMap;
    }

    /**
     * 获取 id 列表
     */
    private List<Long> getIds(DynamicObject[] queryValues) {
        List<Long> ids = new ArrayList<>(10);
        for (DynamicObject queryValue : queryValues) {
            ids.add(queryValue.getLong("id"));
        }
        return ids;
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Runs when a bill is opened from the list, so it can start with the org and cost account
        // already chosen here.
        BillShowParameter bsp = e.getParameter();
        //添加过滤 组织、成本账簿到详情中，带出默认值
        String acctOrg = this.getPageCache().get("org");
        String costCenter = this.getPageCache().get("costaccount");
        if (!StringUtils.isEmpty(acctOrg)) {
            // The cached org is a JSON list; only its first element is sent as the "org" custom
            // parameter, and only when the list is non-empty.
            List<Object> orgList = (List<Object>) SerializationUtils.fromJsonString(acctOrg, List.class);
            if (orgList != null && !orgList.isEmpty()) {
                bsp.setCustomParam("org", orgList.get(0));
            }
        }
        // The cost account id is passed even when the cache holds no value.
        bsp.setCustomParam("costaccount", costCenter);
    }

}
