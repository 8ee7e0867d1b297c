/*
 * Drives the work-quantity collection bill list by filling the filter panel's accounting-org,
 * cost-center and production-org choices and keeping the chosen ids in the page cache under
 * "orgId", "manuorgId" and "costcenterId". Each search writes those keys and re-runs
 * filterContainerInit with the stored init arguments, so the combo lists follow the new
 * organization. setFilter reads the cache to limit rows to permitted production orgs and the
 * current app. beforeShowBill passes the cached ids to the bill form. After binding, the entry
 * quantity cells are re-rounded to each base unit's precision.
 */
package kd.macc.sca.formplugin.allocstd;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.sca.common.helper.DynamicObjectHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.formplugin.base.BaseManuorgListPlugin;

/**
 *@Description: 工时归集单
 */
public class WorkQtyCollecListPlugin extends BaseManuorgListPlugin {

    // 记录传过来的filterContainerInitArgs
    private FilterContainerInitArgs filterContainerInitArgs = null;
    /**
     * Set while the filter panel is initialized, when the selected org differs from the cached
     * one; filterContainerSearchClick reads it to drop the production-org and cost-center filters.
     */
    private volatile boolean orgClick = false;

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 过滤面板控件点击事件
        initClickEvent(args);
        // initClickEvent runs before the cache can change here, so it compares the panel's current
        // org selection with the org cached by the previous search.
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // Kept so filterContainerSearchClick can call filterContainerInit again and rebuild the
        // combo lists after the org or production org changes.
        filterContainerInitArgs = args;
        // In lookup mode the default and combo items are not applied.
        if(listShowParameter.isLookUp()){
            // Returning here leaves the panel's own combo items and defaults as they are.
            return;
        }
        // Stays empty when no accounting org is offered; the cost-center lookup then uses org 0
        // and the production-org list is empty.
        String orgId = "";
        List<ComboItem> acctOrgs = OrgHelper.getAccountOrg(getBillEntityId(),
                this.getView().getFormShowParameter().getAppId());
        if (!CadEmptyUtils.isEmpty(acctOrgs)) {
            // 获取登录会计组织，用于设置默认值
            orgId = getCurrOrgId(acctOrgs);
        }
        // 获取成本中心
        List<ComboItem> costcenters = getCostCenterByAccoutOrg(orgId);
        // 获取生产组织
        List<ComboItem> manuorgs = CadEmptyUtils.isEmpty(orgId) ? new ArrayList<>()
                : getManuOrgComboItemsList(Long.valueOf(orgId));
        // Each common filter column is matched by field name, and its combo items are replaced
        // with lists built for the current org; other columns are left alone.
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            switch (fieldName) {
                // 核算组织
                case "org.id":
                    listcomitem.clear();
                    commonFilterColumn.setComboItems(acctOrgs);
                    commonFilterColumn.setDefaultValue(orgId);
                    break;
                // 成本中心
                case "costcenter.name":
                    listcomitem.clear();
                    // When the lookup returns null, the column is left with the list just cleared.
                    if (costcenters != null) {
                        commonFilterColumn.setComboItems(costcenters);
                    }
                    break;
                // 生产组织
                case "manuorg.name":
                    listcomitem.clear();
                    commonFilterColumn.setComboItems(manuorgs);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only columns whose field name starts with "org." affect orgClick, and only once an org is
     * already cached; on a first load the flag keeps its previous value.
     */
    private void initClickEvent(FilterContainerInitArgs args) {
        // 获取所有客户端控件
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // 对所有的客户端控件迭代处理
        Iterator<FilterColumn> iterator = filterColumns.iterator();
        // 判断是否点击核算组织
        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            // 获取字段名
            String fieldName = commonFilterColumn.getFieldName();
            // 获取选择值
            List selectValue;
            selectValue = (List) ClickEventHelper.getSelectValue(commonFilterColumn.getClass(), commonFilterColumn);
            // With no selection, defaultValue is the empty string, which never equals a non-empty
            // cached id, so orgClick becomes true.
            boolean selNotNull = selectValue != null && selectValue.size() > 0;
            Object defaultValue = "";
            if (selNotNull) {
                defaultValue = selectValue.get(0);
            }

            if (fieldName.startsWith("org.")) {
                String oldOrgId = this.getPageCache().get("orgId");
                if(StringUtils.isNotEmpty(oldOrgId)) {
                    if (!defaultValue.equals(oldOrgId)) {
                        orgClick = true;
                    }
                    else {
                        orgClick = false;
                    }
                }
            }
        }
    }

    // 获取基本过滤器
    protected QFilter getManuOrgQFilter() {
        // Returns null when a production org is already cached, when no org is cached, or when the
        // org is not multi-factory; setFilter then adds no production-org condition.
        QFilter manuOrgQf = null;
        // 获取生产组织
        String manuOrgId = this.getPageCache().get("manuorgId");
        if (!StringUtils.isEmpty(manuOrgId)) {
            return manuOrgQf;
        }
        String orgId = this.getPageCache().get("orgId");
        if(!StringUtils.isEmpty(orgId)){

            Long orgIdL=Long.valueOf(orgId);
            if (OrgHelper.isOrgEnableMultiFactory(orgIdL)) {
                // 有权限的生产组织
                List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
                        orgIdL, this.getBillEntityId());
                if (!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)) {
                    // 过滤时自动带出当前会计核算组织下已使用的生产组织
                    userHasPermProOrgsByAccOrg.add(0L);
                    // Id 0 is appended so bills without a production org still match; for example,
                    // permitted orgs 101 and 102 give manuorg in (101, 102, 0). With no permitted
                    // org, only bills with manuorg 0 pass.
                    manuOrgQf = new QFilter("manuorg", "in", userHasPermProOrgsByAccOrg);
                } else {
                    manuOrgQf = new QFilter("manuorg", "=", 0L);
                }
            }
        }

        return manuOrgQf;
    }

    // 获取单据实体标识
    protected String getBillEntityId() {
        // Takes the entity name from the list model, so the same permission and cost-center
        // lookups follow whatever bill this list shows.
        return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
    }

    // 获取生产组织 用于filterContainerInit
    protected List<ComboItem> getManuOrgComboItemsList(Long orgId) {
        // Both permission lookups use the same entity and app, so the combo list and the row
        // filter in getManuOrgQFilter follow the same scope.
        return ImportServiceHelper.getPermProOrgsByAccOrg(orgId,
                getBillEntityId(), this.getView().getFormShowParameter().getAppId());
    }

    // 获取默认会计核算组织
    private String getCurrOrgId(List<ComboItem> acctOrgs) {
        // A cached org always wins, so a choice made in an earlier search survives later
        // filterContainerInit calls.
        String orgId = this.getPageCache().get("orgId");
        // 获取默认会计核算组织
        if (orgId == null || "".equals(orgId)) {
            // The login org is used only if it passes the org-function check with code "10";
            // otherwise the first offered accounting org is taken.
            Long currAcctOrg = RequestContext.get().getOrgId();
            // 判断登录会计核算组织是否有核算权限
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(currAcctOrg, "10");
            if (isAccounting) {
                orgId = currAcctOrg + "";
            } else {
                // Relies on the caller's non-empty check of acctOrgs; an empty list would fail
                // here.
                ComboItem comboItem = acctOrgs.get(0);
                orgId = comboItem.getValue();
            }

            // Caching the default makes beforeItemClick, setFilter and beforeShowBill see an org
            // even before any search.
            this.getPageCache().put("orgId", orgId);
        }
        return orgId;
    }

    // 当搜索事件触发时，如果搜索列中修改了组织，需要手动刷新搜索框
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // After an org change, earlier production-org and cost-center choices may not belong to
        // the new org, so those conditions are removed from this search.
        if(orgClick){
            ClickEventHelper.deleteCustomFilter(args, "manuorg.id");
            ClickEventHelper.deleteCustomFilter(args, "costcenter.id");
        }
        /*************** 将搜索面板存入缓存 ***********************/
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();

        // Without custom filter entries, the cached ids are left unchanged.
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if(customfilter==null||customfilter.isEmpty()){
            return;
        }
        Map<String, List<Object>> filter;
        List<Object> listFieldName;
        List<Object> listValue;
        String accountorgId="";
        for (int i = 0; i < customfilter.size(); i++) {
            filter = customfilter.get(i);
            listFieldName = filter.get("FieldName");
            listValue = filter.get("Value");

            // "FieldName" and "Value" are read at the same index j, so field j pairs with value j;
            // for example, FieldName ["org.id"] with Value ["100"] caches org 100.
            for (int j = 0; j < listFieldName.size(); j++) {
                String fieldName = (String) listFieldName.get(j);
                switch (fieldName) {
                    case "org.id":
                        // An empty org value ends the whole method, so any later entries in
                        // customfilter are not processed.
                        if(listValue == null||listValue.isEmpty()){
                            return;
                        }
                        accountorgId =(String) listValue.get(j);
                        this.getPageCache().put("orgId", accountorgId);
                        // Rebuilds the cost-center and production-org combo lists for the newly
                        // cached org.
                        filterContainerInit(filterContainerInitArgs);
                        break;
                    case "manuorg.id":
                        if(listValue == null||listValue.isEmpty()){
                            // An empty id lets getManuOrgQFilter fall back to the permission
                            // filter and makes the cost-center lookup ignore the production org.
                            getPageCache().put("manuorgId", "");
                        }
                        else {
                            getPageCache().put("manuorgId", (String) listValue.get(j));
                            filterContainerInit(filterContainerInitArgs);
                        }
                        break;
                    case "costcenter.id":
                        // Only a single selected cost center is kept; none or several clear the
                        // cache, so the bill form gets an empty cost center.
                        if(listValue == null||listValue.isEmpty()||listValue.size() > 1){
                            getPageCache().put("costcenterId", "");
                        }
                        else {
                            getPageCache().put("costcenterId", (String) listValue.get(j));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Cancels the new-bill button while no org is cached, since the bill form reads its org from
     * the cache.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        String orgId = this.getPageCache().get("orgId");
        // 新增时核算组织为空则提示并取消
        if ("tblnew".equals(key) && StringUtils.isEmpty(orgId)) {
            this.getView()
                    .showTipNotification(String.format(ResManager.loadKDString("不能新增。核算组织为空", "WorkQtyCollecListPlugin_0", "macc-sca-form",
                            new Object[0])));
            evt.setCancel(true);
        }
    }

    // 传递参数到表单
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Values go over as cached and may be null or empty when a key was never set.
        e.getParameter().setCustomParam("orgId", this.getPageCache().get("orgId"));
        e.getParameter().setCustomParam("costcenterId", this.getPageCache().get("costcenterId"));
        e.getParameter().setCustomParam("manuorgId", this.getPageCache().get("manuorgId"));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The production-org condition comes first, then the app filter; both are added to the
        // list's other filters.
        QFilter manuOrgQFilter = getManuOrgQFilter();
        if (manuOrgQFilter != null) {
            e.getQFilters().add(manuOrgQFilter);
        }
        // 按日期降序、单号降序排序
        e.setOrderBy("bizdate desc, billno desc");
        e.getQFilters().add(AppIdHelper.getAppIdFilter(this.getView()));
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Columns whose toString matches one of the six keys are fixed so they stay visible while
        // scrolling horizontally.
        super.beforeCreateListColumns(args);
        List<String> freezeFields = new ArrayList<>(6);
        freezeFields.add("manuorg.name");
        freezeFields.add("manuorg.number");
        freezeFields.add("costcenter.number");
        freezeFields.add("costcenter.name");
        freezeFields.add("billno");
        freezeFields.add("bizdate");
        List<IListColumn> listColumns = args.getListColumns();
        listColumns = args.getListColumns();
        for (IListColumn column : listColumns) {
            if (freezeFields.contains(column.toString())){
                column.setFixed(true);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Rounding runs after every bind, so each page or refresh shows quantities at unit
        // precision.
        super.afterBindData(e);
        this.updateQtyScale();
    }

    /**
     * 刷新单位精度
     */
    private void updateQtyScale() {
        // 单据分组列表
        BillList billList = (BillList) this.getControl("billlistap");
        // 当前列表所有行
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
        // Nothing is queried for an empty list.
        if (rows.size() < 1) {
            return;
        }
        // The query returns one row per entry, carrying the bill's base unit precision and
        // rounding mode beside each entry quantity.
        String fields = "id, baseunit, baseunit.precision AS precision, baseunit.precisionaccount AS precisionaccount, "
                + "entryentity.id AS entryid, entryentity.entryqty AS entryqty";
        // 过滤条件
        QFilter idQF = new QFilter("id", "in", rows.getPrimaryKeyValues());
        // 获取记录
        DynamicObjectCollection cols = QueryServiceHelper.query("sca_workqtycollec", fields, new QFilter[] {idQF});
        // 按分录id缓存查询结果
        Map<Long, DynamicObject> map = new HashMap<>();
        // Rows without an entry id are skipped, so the map holds only entry rows, keyed by entry
        // id.
        for (DynamicObject col : cols) {
            Long entryid = col.getLong("entryid");
            if (null != entryid && 0L != entryid) {
                map.put(entryid, col);
            }
        }
        // 赋值
        for (int i = 0; i < rows.size(); i++) {
            // Index i is both the row position and the cell row for setCellFieldValue; rows
            // without an entry key keep their cells.
            Long entryid = (Long) rows.get(i).getEntryPrimaryKeyValue();
            if (null != entryid && 0L != entryid) {
                DynamicObject col = map.get(entryid);
                // 精度
                int precision = col.getInt("precision");
                // 舍入规则
                String precisionaccount = col.getString("precisionaccount");
                // Rounding mode "2" rounds down, "3" rounds up and any other value rounds half up;
                // for example, 12.345 at precision 2 shows 12.34, 12.35 and 12.35.
                int roundType = BigDecimal.ROUND_HALF_UP;
                if ("2".equals(precisionaccount)) {
                    roundType = BigDecimal.ROUND_DOWN;
                } else if ("3".equals(precisionaccount)) {
                    roundType = BigDecimal.ROUND_UP;
                }
                // 更新显示
                BigDecimal value = col.getBigDecimal("entryqty").setScale(precision, roundType);
                // A rounded value whose integer part is zero, such as 0 or 0.75, is not written
                // back, so its cell keeps the text it had.
                if (value.longValue() == 0) {
                    continue;
                }
                String allocvalueStr = value.toString();
                billList.setCellFieldValue("entryqty", i, allocvalueStr);
            }
        }

    }

    /**
     * 根据核算组织过滤对应的成本中心
     *
     * @param orgId
     *            组织id
     * @return List<ComboItem>
     */
    public List<ComboItem> getCostCenterByAccoutOrg(String orgId) {
        List<QFilter> filters = new ArrayList<>();
        // An empty org id becomes 0 rather than failing in parseLong.
        long org = StringUtils.isEmpty(orgId) ? 0L : Long.parseLong(orgId);
        String manuOrgId = this.getPageCache().get("manuorgId");
        List<Long> manuOrgList = new ArrayList<>();
        // A cached production org narrows the cost centers to that factory; otherwise the list
        // passed on is empty.
        if(!CadEmptyUtils.isEmpty(manuOrgId)){
            manuOrgList.add(Long.parseLong(manuOrgId));
        }
        // The helper builds the org and factory condition; the status, enable and org-duty
        // conditions below are ANDed with it in one query.
        QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactoryForList(org,
                manuOrgList, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
        filters.add(costCenterIdFilter);
        //增加数据过滤，成本中心状态为C，启用，组织职能编码为5
        QFilter statusFilter = new QFilter("status", "=", "C");
        filters.add(statusFilter);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        filters.add(enableFilter);
        QFilter ognFilter = new QFilter("orgduty.number", "=", "5");
        filters.add(ognFilter);
        // Only id and name are read, which toComboItem turns into the choices shown in the
        // cost-center filter.
        DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter", "id,name",filters.toArray(new QFilter[0]));
        return DynamicObjectHelper.toComboItem(costCenters);
    }

}
