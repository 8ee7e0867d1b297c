/*
 * Backs the list page for custom cost driver records (entity sca_diycostdriver). It keeps the
 * filter panel's org, cost account, period, cost center and manufacturing org choices in the page
 * cache and rebuilds the dependent combos when a search click changes one of them. The cached
 * values are then handed to the bill form when it opens. Toolbar hooks block new records when no
 * accounting org exists and block deleting records in status E or F. Effect and force delete first
 * ask for confirmation; force delete saves the selected keys in the page cache in beforeItemClick
 * and reads them back in confirmCallBack. A data upgrade action fills in cost accounts and effect
 * status, and after each data bind the quantity cells are shown again without trailing zeros.
 */
package kd.macc.sca.formplugin.allocstd;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.sca.formplugin.base.BaseListPlugin;

/**
 * 自定义成本动因维护
 */
public class DiyCostDriverListPlugin extends BaseListPlugin {

    /**
     * Class logger used by the data upgrade and force-delete paths.
     */
    private static final Log logger = LogFactory.getLog(DiyCostDriverListPlugin.class);
    /**
     * Operation log service that is passed to WriteLogUtils when a force delete is recorded.
     */
    private ILogService logService = (ILogService)ServiceFactory.getService(ILogService.class);

    /**
     * Accounting org field of sca_diycostdriver, both selected and read back in the upgrade query.
     */
    private static final String ACCTORG = "org";

    /**
     * 核算成本中心字段
     */
    private static final String COSTCENTER = "costcenter";

    /**
     * Status codes that the delete check treats as effective or expired; the data upgrade also
     * writes E or F into records whose status is blank.
     */
    private static final String[] STATUS = {"E", "F"};

    /**
     * Set by initClickEvent when the org filter's selection differs from the cached org;
     * filterContainerSearchClick then drops the org-dependent filter values.
     */
    private volatile boolean orgClick = false;

    /**
     * Builds cost center combo items for an org id: a blank or "0" id matches every center with
     * accountorg above zero, otherwise only that org's centers. Only enabled centers are included,
     * ordered by number, with caption from name and value from the id string. Returns null rather
     * than an empty list when nothing matches, so callers must check. An item is added only if the
     * list does not already contain an equal one.
     */
    @Override
    protected List<ComboItem> getCostCenterComboItemListBy(String orgId) {
        QFilter filter;
        // Example: orgId "0" builds accountorg > 0, while "1001" builds accountorg = 1001 after
        // Long.valueOf.
        if (!StringUtils.isEmpty(orgId) && !"0".equals(orgId)) {
            filter = new QFilter("accountorg", "=", Long.valueOf(orgId));
        } else {
            filter = new QFilter("accountorg", ">", 0L);
        }
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        DynamicObjectCollection ccs = QueryServiceHelper.query("bos_costcenter", "id,name", new QFilter[] {filter, enableFilter}, "number asc");
        if (CollectionUtils.isEmpty(ccs)) {
            return null;
        }
        List<ComboItem> acctItems = new ArrayList<>();
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));
            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });
        return acctItems;
    }

    /**
     * Adds the current app's filter from AppIdHelper to the list query so the records shown belong
     * to the app the view was opened in.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(AppIdHelper.getAppIdFilter(this.getView()));
        List<QFilter> filters = e.getQFilters();
        // 构建当前应用编码过滤条件
        filters.add(AppIdHelper.getAppIdFilter(this.getView()));
    }

    /**
     * Runs initClickEvent first, so orgClick compares the org column's selection with the
     * still-unchanged cached org. Only then does the full initialization rebuild every column,
     * because a null initName applies no field restriction.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        this.initClickEvent(args);
        this.filterContainerInit(args, null);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);
        // 切换组织时清除所有filter值
        if (this.orgClick) {
            // The cost account, period, cost center and manufacturing org combos all depend on the
            // org, so selections kept from the previous org would not match the rebuilt lists.
            ClickEventHelper.deleteCustomFilter(e, "costaccount.id");
            ClickEventHelper.deleteCustomFilter(e, "period.id");
            ClickEventHelper.deleteCustomFilter(e, "costcenter.id");
            ClickEventHelper.deleteCustomFilter(e, "manuorg.id");
        }
        // Each customfilter entry holds FieldName and Value lists, and only the first element of
        // each is read. A missing or empty list returns early and leaves the cache unchanged.
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if (customfilter == null || customfilter.isEmpty()) {
            return;
        }
        for (int i = 0; i < customfilter.size(); i++) {
            Map<String, List<Object>> map = customfilter.get(i);
            List<Object> names = map.get("FieldName");
            // A new org is cached, which also clears the cached cost account and cost center, and
            // every filter column is then rebuilt for that org. An entry with no value moves on to
            // the next entry.
            if (String.format("%s.id", ORG_FIELD).equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");

                if (CadEmptyUtils.isEmpty(vals)) {
                    continue;
                }
                String orgId = String.valueOf(vals.get(0));
                this.putOrgCache(orgId);
                this.filterContainerInit(this.filterContainerInitArgs);
            }
            // checkAccountIsChange runs before beforeCostAccount is overwritten so that it
            // compares against the previous search. Only the period and manufacturing org columns
            // are then rebuilt, because initName limits the loop to fields containing that text.
            if ("costaccount.id".equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                String val = String.valueOf(vals.get(0));
                this.checkAccountIsChange(e, val);
                this.getPageCache().put("costaccount", val);
                this.getPageCache().put("beforeCostAccount", val);
                this.filterContainerInit(this.filterContainerInitArgs, "period");
                this.filterContainerInit(this.filterContainerInitArgs, "manuorg");
            }
            // The cost center is only cached; beforeShowBill reads it when a bill is opened.
            if ("costcenter.id".equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                this.getPageCache().put("costcenter", String.valueOf(vals.get(0)));
            }
            // The cost center combo depends on the cached manufacturing org, so all columns are
            // rebuilt after caching it.
            if ("manuorg.id".equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                this.getPageCache().put("manuorg", String.valueOf(vals.get(0)));
                this.filterContainerInit(this.filterContainerInitArgs);
            }
            if ("period.id".equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                String val = String.valueOf(vals.get(0));
                this.getPageCache().put("period", val);
            }
        }
    }

    /**
     * Hides the effect and expiry period columns unless the per-org effect parameter is on for the
     * cached org. With no cached org the parameter is treated as off, so the columns stay hidden.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // 隐藏生效期间、失效期间
        String orgId = this.getPageCache().get(ORG_FIELD);
        boolean enableEffectByOrg = false;
        if (!CadEmptyUtils.isEmpty(orgId)) {
            enableEffectByOrg = SysParamHelper.getEnableEffectByOrg(Long.parseLong(orgId), AppIdHelper.getCurAppNum(this.getView()), "sca_diycostdriver");
        }
        if (!enableEffectByOrg) {
            ListViewUtils.hiddenListColumn(args, Sets.newHashSet("effectperiod.name", "expperiod.name"));
        }
    }

    /**
     * Passes the cached org, cost account and cost center to the bill form as custom parameters,
     * so a bill opened from the list starts with the list's filter context.
     */
    public void beforeShowBill(final BeforeShowBillFormEvent e) {
        BillShowParameter bsp = e.getParameter();
        String acctOrg = this.getPageCache().get(ORG_FIELD);
        String costAccount = this.getPageCache().get("costaccount");
        String costCenter = this.getPageCache().get("costcenter");
        bsp.setCustomParam(ORG_FIELD, acctOrg);
        bsp.setCustomParam("costaccount", costAccount);
        bsp.setCustomParam("costcenter", costCenter);
        // 带出生产组织
        if (StringUtils.isNotEmpty(acctOrg) && OrgHelper.isOrgEnableMultiFactory(Long.parseLong(acctOrg))) {
            String manuOrg = this.getPageCache().get("manuorg");
            bsp.setCustomParam("manuorg", manuOrg);
        }
    }

    /**
     * Checks only columns whose field starts with "org.". The first selected value, or "" when
     * nothing is selected, is compared with the cached org: a different value marks an org switch
     * and an equal one clears the flag. Example: cached "1001" and selection "1002" set orgClick
     * true. An empty selection with a cached org also counts as a switch. With no cached org the
     * flag is left as it was.
     */
    private void initClickEvent(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            List selectValue = (List)ClickEventHelper.getSelectValue(commonFilterColumn.getClass(), commonFilterColumn);
            boolean selNotNull = selectValue != null && selectValue.size() > 0;
            Object defaultValue = "";
            if (selNotNull) {
                defaultValue = selectValue.get(0);
            }
            if (fieldName.startsWith("org.")) {
                String oldOrgId = this.getPageCache().get(ORG_FIELD);
                if (StringUtils.isNotEmpty(oldOrgId)) {
                    if (!defaultValue.equals(oldOrgId)) {
                        this.orgClick = true;
                        continue;
                    } else {
                        this.orgClick = false;
                    }
                }
            }
        }
    }

    /**
     * Calls the base initialization and stores args in filterContainerInitArgs, which
     * filterContainerSearchClick reuses to rebuild columns later. It then refills each matching
     * column's combo items and default value. A non-empty initName restricts the work to fields
     * whose name contains it.
     */
    private void filterContainerInit(FilterContainerInitArgs args, String initName) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        this.filterContainerInitArgs = args;
        // Lookup lists return here, after args have already been stored.
        if (listShowParameter.isLookUp()) {
            // 查找列表不设置过滤默认值
            return;
        }
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            // The org is read again from the cache for every column, so once resetOrg caches a
            // default org, the columns after it in the loop use that org.
            String orgId = this.getPageCache().get(ORG_FIELD);
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (StringUtils.isNotEmpty(initName) && !fieldName.contains(initName)) {
                continue;
            }
            if (fieldName.startsWith(String.format("%s.", ORG_FIELD))) {
                this.resetOrg(commonFilterColumn, orgId);
            }
            if (fieldName.startsWith("costaccount.")) {
                this.resetCostAccount(commonFilterColumn, orgId);
            }
            if (fieldName.startsWith("costcenter.")) {
                // The existing items are cleared first, so when the helper returns nothing the
                // column ends up with no choices.
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                listcomitem.clear();
                // 生产组织
                String manuOrgId = this.getPageCache().get("manuorg");
                List<ComboItem> comboItems = this.getCostCenterComboItemListByManuOrg(orgId, manuOrgId);
                if (!CollectionUtils.isEmpty(comboItems)) {
                    commonFilterColumn.setComboItems(comboItems);
                }
            }
            if (fieldName.startsWith("period.")) {
                // Reads the cost account that resetCostAccount may just have cached for an earlier
                // column in this same loop.
                String costAccoutId = this.getPageCache().get("costaccount");
                this.resetPeriod(commonFilterColumn, costAccoutId);
            }
            if (fieldName.startsWith("manuorg.")) {
                resetManuorg(commonFilterColumn, orgId);
            }
        }
    }

    /**
     * Fills the org column from getORGComboItemList. An empty result leaves the column cleared and
     * the cache untouched. The default is the cached org, or else the first item. The chosen value
     * goes through putOrgCache, which clears the cached cost account and cost center even when the
     * org has not changed. Example: empty cache and items [A, B] give default A, and the cache
     * then holds org A.
     */
    protected void resetOrg(CommonFilterColumn commonFilterColumn, String orgId) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        List<ComboItem> acctOrgs = getORGComboItemList();
        if (CadEmptyUtils.isEmpty(acctOrgs)) {
            return;
        }
        commonFilterColumn.setComboItems(acctOrgs);
        ComboItem item = acctOrgs.get(0);
        String defOrgId = StringUtils.isEmpty(orgId) ? item.getValue() : orgId;
        commonFilterColumn.setDefValue(defOrgId);
        // 缓存当前核算组织信息
        this.putOrgCache(defOrgId);
    }

    /**
     * Lists the manufacturing orgs under the accounting org through ImportServiceHelper. The
     * default is blank when ORG_FIELD is "org" and the first item otherwise. A blank org leaves
     * the column empty.
     */
    public void resetManuorg(CommonFilterColumn commonFilterColumn, String orgId) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        if (StringUtils.isNotEmpty(orgId)) {
            // 获取核算组织下的生产组织
            List<ComboItem> comboItems = ImportServiceHelper.getPermProOrgsByAccOrg(Long.parseLong(orgId));
            if (!CollectionUtils.isEmpty(comboItems)) {
                commonFilterColumn.setComboItems(comboItems);
                ComboItem item = comboItems.get(0);
                String defVal = "org".equals(ORG_FIELD) ? "" : item.getValue();
                commonFilterColumn.setDefaultValue(defVal);
            }
        }
    }

    /**
     * 重置核算体系默认值
     *
     * @param commonFilterColumn
     * @param orgId
     */
    protected void resetCostAccount(CommonFilterColumn commonFilterColumn, String orgId) {
        // Loads the cost accounts for the single given org; the first one becomes the column
        // default and is cached as costaccount. A blank org or no accounts leaves the column empty
        // and the cache unchanged.
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        if (StringUtils.isNotEmpty(orgId)) {
            List<ComboItem> comboItems = getCostAccountComboItemListBy(Collections.singletonList(orgId));
            if (CollectionUtils.isEmpty(comboItems)) {
                return;
            }
            commonFilterColumn.setComboItems(comboItems);
            ComboItem item = comboItems.get(0);
            String defVal = item.getValue();

            commonFilterColumn.setDefaultValue(defVal);
            this.getPageCache().put("costaccount", defVal);
        }
    }

    /**
     * Removes the period filter value when no previous account is cached or the account differs,
     * so a period belonging to another account is not searched. Example: previous "100" and new
     * "200" drop the period, while "200" followed by "200" keeps it.
     */
    private void checkAccountIsChange(FilterContainerSearchClickArgs e, String val) {
        String beforeAccount = this.getPageCache().get("beforeCostAccount");
        if (beforeAccount == null) {
            ClickEventHelper.deleteCustomFilter(e, "period.id");
        } else if (!val.equals(beforeAccount)) {
            ClickEventHelper.deleteCustomFilter(e, "period.id");
        }
    }

    /**
     * 缓存核算组织，并清除核算体系、成本中心缓存
     *
     * @param orgId
     */
    private void putOrgCache(String orgId) {
        // The cached manufacturing org and period are not cleared here and survive an org change.
        this.getPageCache().put(ORG_FIELD, orgId);
        this.getPageCache().remove("costaccount");
        this.getPageCache().remove(COSTCENTER);
    }

    /**
     * Refills the period column for the cost account; the first item becomes both the column
     * default and the cached period.
     */
    protected void resetPeriod(CommonFilterColumn commonFilterColumn, String costAccoutId) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        // A blank cost account id is passed on as 0 rather than being parsed.
        Long costAccout = 0L;
        if (StringUtils.isNotEmpty(costAccoutId)) {
            costAccout = Long.parseLong(costAccoutId);
        }
        List<ComboItem> comboItems = getPeriodComboItemsByLast(costAccout);
        if (CollectionUtils.isEmpty(comboItems)) {
            return;
        }

        commonFilterColumn.setComboItems(comboItems);
        commonFilterColumn.setDefaultValue(comboItems.get(0).getValue());
        this.getPageCache().put("period", comboItems.get(0).getValue());
    }

    /**
     * Runs after every data bind, so reformatted quantities are applied again whenever the list
     * reloads its page.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.updateAccuracy();
    }

    /**
     * Loads the full records for the rows on the current page. It then builds one map from header
     * primary key to qty text and from entry id to entryqty text, with trailing zeros stripped.
     * Finally it writes these strings back cell by cell. Example: 12.500 becomes "12.5", and
     * 100.00 becomes "100" because toPlainString avoids the 1E+2 form. Header and entry ids share
     * the one map.
     */
    private void updateAccuracy() {
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
        if (rows.size() < 1) {
            return;
        }
        DynamicObject[] cols = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sca_diycostdriver"));
        Map<Object, String> costObjectMap = new HashMap<>();
        if (cols == null) {
            return;
        }
        for (DynamicObject item : cols) {
            BigDecimal qty = item.getBigDecimal("qty");
            // Quantities that CadEmptyUtils treats as empty are left out of the map, so those
            // cells keep the bound value.
            if (!CadEmptyUtils.isEmpty(qty)) {
                String qtyStr = qty.stripTrailingZeros().toPlainString();
                costObjectMap.put(item.getPkValue(), qtyStr);
            }
            DynamicObjectCollection entryentity = item.getDynamicObjectCollection("entryentity");
            if (CadEmptyUtils.isEmpty(entryentity)) {
                continue;
            }
            for (DynamicObject entry : entryentity) {
                BigDecimal entryQty = entry.getBigDecimal("entryqty");
                if (CadEmptyUtils.isEmpty(entryQty)) {
                    continue;
                }
                String entryQtyStr = entryQty.stripTrailingZeros().toPlainString();
                costObjectMap.put(entry.get("id"), entryQtyStr);
            }
        }
        // 按行回填去除尾零后的数量
        int i = 0;
        // i is the grid row index and must advance exactly once per row on every path, which each
        // branch below does.
        for (ListSelectedRow row : rows) {
            Object primaryKeyValue = row.getPrimaryKeyValue();
            String qtyStr = costObjectMap.get(primaryKeyValue);
            if (!CadEmptyUtils.isEmpty(qtyStr)) {
                billList.setCellFieldValue("qty", i, qtyStr);

            }
            // A row without an entry key only gets its header qty rewritten.
            Long id = (Long)row.getEntryPrimaryKeyValue();
            if (CadEmptyUtils.isEmpty(id)) {
                i++;
                continue;
            }
            String entryQtys = costObjectMap.get(id);
            if (CadEmptyUtils.isEmpty(entryQtys)) {
                i++;
                continue;
            }
            billList.setCellFieldValue("entryqty", i, entryQtys);
            i++;
        }
    }

    /**
     * 操作后事件
     * 
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        // Only a successful "effect" operation triggers a refresh, so the list is queried again
        // after records take effect.
        if (opResult != null  && opResult.isSuccess() && afterDoOperationEventArgs.getOperateKey().equals("effect")) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Checks run before toolbar operations; evt.setCancel stops the platform's default handling of
     * the clicked item.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "tblnew":
                // New records need at least one accounting org to choose from.
                List<ComboItem> orgComboItemList = this.getORGComboItemList();
                if (CadEmptyUtils.isEmpty(orgComboItemList)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("不能新增。核算组织为空", "DiyCostDriverListPlugin_0", "macc-sca-form")));
                    evt.setCancel(true);
                }
                break;
            case "tbleffect":
                BillList selectList = (BillList)this.getView().getControl("billlistap");
                if (selectList == null) {
                    return;
                }
                // When rows are selected, the effect parameter is on for the cached org and the
                // cost account has a current period, the click is cancelled and replaced by a
                // confirmation naming that period; confirming invokes "effect" in confirmCallBack.
                // Otherwise the operation proceeds directly.
                Object[] primaryKeys = selectList.getSelectedRows().getPrimaryKeyValues();
                if (primaryKeys != null && primaryKeys.length > 0) {
                    String org = this.getPageCache().get("org");
                    String costAccount = this.getPageCache().get("costaccount");
                    if (this.isEnableEffectByOrg(Long.parseLong(org))) {
                        DynamicObject currentPeriod = StringUtils.isEmpty(costAccount) ? null : PeriodHelper.getCurrentPeriod(Long.parseLong(costAccount));
                        if (currentPeriod != null) {
                            this.getView().getPageCache().put("tbleffect", SerializationUtils.toJsonString(primaryKeys));
                            this.getView().showConfirm(String.format(ResManager.loadKDString("当前生效期间为%s，若为当期修改，生效后，当前单据将覆盖原单，请确认是否生效", "DiyCostDriverListPlugin_1", "macc-sca-form"), currentPeriod.getString("name")), MessageBoxOptions.OKCancel,
                                    new ConfirmCallBackListener("tbleffect", DiyCostDriverListPlugin.this));
                            evt.setCancel(true);
                        }
                    }
                }
                break;
            case "forcedelete":
                BillList list = (BillList)this.getView().getControl("billlistap");
                if (list == null) {
                    return;
                }
                // The selected keys are stored as JSON in the page cache because confirmCallBack
                // runs in a later request and reads them back from there.
                Object[] primaryKeyValues = list.getSelectedRows().getPrimaryKeyValues();
                if (primaryKeyValues == null || primaryKeyValues.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选中一行进行操作", "DiyCostDriverListPlugin_2", "macc-sca-form"));
                    return;
                }
                this.getView().getPageCache().put("forcedelete", SerializationUtils.toJsonString(primaryKeyValues));
                this.getView().showConfirm(ResManager.loadKDString("此次删除可能会导致有效期间不连续，是否继续？", "DiyCostDriverListPlugin_3", "macc-sca-form"), MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                        new ConfirmCallBackListener("forcedelete", DiyCostDriverListPlugin.this));
                break;
            case "delete":
                // With a blank cached org, the delete proceeds without the status check.
                String acctOrg = this.getPageCache().get(ORG_FIELD);
                if (StringUtils.isEmpty(acctOrg)) {
                    return;
                }
                if (SysParamHelper.getEnableEffectByOrg(Long.parseLong(acctOrg), AppIdHelper.getCurAppNum(this.getView()), "sca_diycostdriver")) {
                    BillList billList = (BillList)this.getView().getControl("billlistap");
                    if (billList == null) {
                        return;
                    }
                    Object[] primaryKeyValue = billList.getSelectedRows().getPrimaryKeyValues();
                    if (primaryKeyValue == null || primaryKeyValue.length == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选中一行进行操作", "DiyCostDriverListPlugin_2", "macc-sca-form"));
                        return;
                    }
                    // The whole delete is cancelled if any selected record has status E or F, even
                    // when other selected records could be deleted.
                    QFilter qFilter = new QFilter("id", "in", primaryKeyValue);
                    qFilter.and("effectstatus", "in", Arrays.asList(STATUS));
                    boolean isExists = QueryServiceHelper.exists("sca_diycostdriver", qFilter.toArray());
                    // 如果有“已生效”或“已失效”状态的单据，则不删除
                    if (isExists) {
                        this.getView().showTipNotification(ResManager.loadKDString("不允许删除生效/失效状态的单据", "DiyCostDriverListPlugin_6", "macc-sca-form"));
                        evt.setCancel(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 是否启用生效
     * 
     * @return
     */
    private boolean isEnableEffectByOrg(Long orgId) {
        // Reads the per-org effect parameter using the app id of the form's show parameter.
        String appId = this.getView().getFormShowParameter().getAppId();
        return SysParamHelper.getEnableEffectByOrg(orgId, appId, "sca_diycostdriver");
    }

    /**
     * The tblupdate action upgrades existing records: it finds the orgs of this app's records that
     * have cost account 0. For each org it loads the records, sets the org's cost account, derives
     * the effect status and period where the status is blank, and saves them.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("tblupdate".equals(itemKey)) {
            logger.info("自定义成本动因数据升级开始");
            Set<Long> orgIds = new HashSet<>(16);
            QFilter qFilter = new QFilter("costaccount", "=", 0L);
            qFilter.and("appnum", "=", AppIdHelper.getCurAppNum(getView()));
            DataSet orgDs = QueryServiceHelper.queryDataSet("DiyCostDriverListPlugin.queryOrg", "sca_diycostdriver",
                    ACCTORG, qFilter.toArray(), null);
            for (Row row : orgDs) {
                orgIds.add(row.getLong(ACCTORG));
            }
            // The DataSet is closed once the org ids have been copied out.
            orgDs.close();
            logger.info("需要升级处理的核算组织个数为：{}", orgIds.size());
            int i = 0;
            String appId = AppIdHelper.getCurAppNum(getView());
            for (Long l : orgIds) {
                long org = l;
                i++;
                QFilter orgFilter = new QFilter("org", "=", org);
                // The load filters only by org, so every record of that org is updated, including
                // those that already had a cost account.
                DynamicObject[] updateDatas = BusinessDataServiceHelper.load("sca_diycostdriver", "id,org,costaccount,effectdate,expdate,effectstatus,effectperiod,expperiod", orgFilter.toArray());
                if (updateDatas == null || updateDatas.length == 0) {
                    continue;
                }
                logger.info(String.format("当前处理第%s个核算组织:%s,处理单据数量:%s", i, org,
                        updateDatas.length));
                long costAccountId = OrgHelper.getCostAccountByOrg(org, appId);
                for (DynamicObject updateData : updateDatas) {
                    updateData.set("costaccount", costAccountId);
                    // The status is derived only when blank. Records missing either date keep a
                    // blank status but still get the cost account saved.
                    if (StringUtils.isEmpty(updateData.getString("effectstatus"))) {
                        Date expDate = updateData.getDate("expdate");
                        Date effectDate = updateData.getDate("effectdate");
                        if (expDate == null || effectDate == null) {
                            continue;
                        }
                        // An expiry equal to the default expiry date gives status E with an effect
                        // period: the start period for a default effect date, otherwise the period
                        // containing the date, falling back to the start period. If no period is
                        // found, 0 is stored. Any other expiry gives status F.
                        if (DateUtils.getDeFaultExpDate().equals(expDate)) {
                            updateData.set("effectstatus", "E");
                            DynamicObject effectPeriod;
                            if (DateUtils.getDefaultEffectDate().equals(effectDate)) {
                                effectPeriod = PeriodHelper.getStartPeriod(costAccountId);
                            } else {
                                effectPeriod = PeriodHelper.getPeriodByDate(effectDate, costAccountId);
                                if (effectPeriod == null) {
                                    effectPeriod = PeriodHelper.getStartPeriod(costAccountId);
                                }
                            }
                            updateData.set("effectperiod", effectPeriod == null ? 0L :effectPeriod.getLong("id"));
                        } else {
                            updateData.set("effectstatus", "F");
                        }
                    }
                }
                // One save call per org, so orgs processed before an exception stay updated.
                SaveServiceHelper.update(updateDatas);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("数据升级成功", "DiyCostDriverListPlugin_4", "macc-sca-form"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if ("forcedelete".equals(e.getCallBackId())) {
            // Only the Yes result acts; cancelling the dialog deletes nothing.
            if (MessageBoxResult.Yes == e.getResult()) {
                String forcedelete = this.getView().getPageCache().get("forcedelete");
                // Reads back the keys serialized in beforeItemClick; an empty list is logged and
                // nothing is deleted.
                List<Object> deleteIds = (List)SerializationUtils.fromJsonString(forcedelete, List.class);
                if (CadEmptyUtils.isEmpty(deleteIds)) {
                    DiyCostDriverListPlugin.logger.error("sca_matallocstd强制删除异常,未获取到选中id");
                    return;
                }
                QFilter[] qFilters = {new QFilter("id", "in", deleteIds)};
                // Bill numbers are collected before deleting, each followed by a full-width comma,
                // so the operation log names the records removed.
                DataSet rows = QueryServiceHelper.queryDataSet("forcedeleteQuery", "sca_diycostdriver", "billno", qFilters, null);
                String opType = ResManager.loadKDString("强制删除操作", "DiyCostDriverListPlugin_5", "macc-sca-form");
                StringBuilder stringBuilder = new StringBuilder();
                while (rows.hasNext()) {
                    stringBuilder.append(rows.next().getString("billno")).append("，");
                }
                rows.close();
                String checkType =
                        String.format(ResManager.loadKDString("成功强制删除编码为%s 的自定义成本动因数据", "DiyCostDriverListPlugin_6", "macc-sca-form"), stringBuilder.toString());
                WriteLogUtils.writeLog(this.logService, RequestContext.get(), opType, checkType, "sca_diycostdriver", this.getView().getFormShowParameter().getAppId());
                // The delete runs after the log is written, and the list is refreshed so the
                // removed rows disappear.
                DeleteServiceHelper.delete("sca_diycostdriver", qFilters);
                BillList list = (BillList)this.getView().getControl("billlistap");
                if (list != null) {
                    list.refresh();
                }
            }
        }
        // A confirmed effect invokes the operation, and afterDoOperation refreshes the list when
        // it succeeds.
        if ("tbleffect".equals(e.getCallBackId())) {
            if (MessageBoxResult.Yes == e.getResult()) {
                this.getView().invokeOperation("effect");
            }
        }
    }
}
