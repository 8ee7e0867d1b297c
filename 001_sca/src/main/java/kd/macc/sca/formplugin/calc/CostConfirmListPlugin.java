/*
 * Drives the cost confirmation list page: it fills the filter combos (accounting org, cost
 * account, the last three periods, business status, manufacturing org) and narrows the list query
 * to the chosen org's cost accounts and the user's permitted production orgs. The page cache keys
 * accountorgId, costaccountId, period, bizstatus and manuorg are the shared state:
 * filterContainerInit seeds them, filterContainerSearchClick rewrites them, and setFilter and
 * getManuOrgQFilter read them. afterCreateNewData arms two one-shot flags, so the home-page
 * parameters are applied once by the next filter init and once by the next setFilter. Confirm and
 * unconfirm may be cancelled in favour of a modal reminder backed by per-user "do not remind"
 * flags, after which closedCallBack runs the operation itself. A successful confirm starts a
 * price-difference calculation for each cost account, and a row hyperlink opens a detail report.
 */
package kd.macc.sca.formplugin.calc;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.sca.common.helper.DynamicObjectHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.sca.algox.constants.CalcEnum;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.wip.CalcStrategyProcessor;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

import net.sf.json.JSONArray;

/**
 * List plugin for cost confirmation bills (sca_costconfirm). It keeps the filter defaults in the
 * page cache (accountorgId, costaccountId, period, bizstatus, manuorg). For confirm and unconfirm
 * it can show a reminder dialog first, and after a successful confirm it runs a price-difference
 * calculation.
 */
public class CostConfirmListPlugin extends AbstractListPlugin {
    protected static final Log logger = LogFactory.getLog(CostConfirmListPlugin.class);
    /**
     * Set in afterCreateNewData and cleared by filterContainerInit after it applies the home-page
     * parameters through mainPageFilterInit, so this happens at most once per arming.
     */
    private boolean isFirstInitFilterByMainPage = false;
    /**
     * Set in afterCreateNewData and cleared by setFilter after it has swapped in the serialized
     * home-page filter once.
     */
    private boolean isfirstSetFilterByMainPage = false;
    /**
     * Kept by filterContainerInit so that filterContainerSearchClick can rebuild the combos later
     * with the same column list.
     */
    private FilterContainerInitArgs filterContainerInitArgs = null;
    private static final String ENTITY_CAD_USERDATARECORD = "cad_userdatarecord";
    private static final String OP_KEY_CONFIRM = "op_confirm";
    private static final String OP_KEY_UNCONFIRM = "op_unconfirm";
    /**
     * True when the org filter's current selection differs from the cached accountorgId.
     * filterContainerSearchClick then drops the cost account and period custom filters.
     */
    private boolean orgClick = false;
    /**
     * Set by initClickEvent by comparing the cost account selection with the page cache entry
     * "costaccount".
     */
    private boolean accountClick = false;
    /**
     * Period combo items from the last period rebuild. setPeriodValue checks the searched period
     * against this list.
     */
    private List<ComboItem> periodItems;

    /**
     * Compares each common filter column's first selected value with the value cached before this
     * init, and records whether the org or cost account changed. Only columns whose field starts
     * with "org." or "costaccount." are checked.
     */
    private void initClickEvent(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator<FilterColumn> filterColumnIterator = filterColumns.iterator();
        while (filterColumnIterator.hasNext()) {
            FilterColumn filterColumn = filterColumnIterator.next();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            // 当前字段
            String fieldName = commonFilterColumn.getFieldName();
            // The first selected value counts as the current one. With no selection it stays "",
            // which differs from any non-empty cached id and so counts as a change.
            List selectValue = (List) ClickEventHelper.getSelectValue(commonFilterColumn.getClass(), commonFilterColumn);
            boolean selNotNull = selectValue != null && selectValue.size() > 0;
            // 当前字段的值
            Object defaultValue = "";
            if (selNotNull) {
                defaultValue = selectValue.get(0);
            }
            // 组织事件
            if (fieldName.startsWith("org.")) {
                String org = this.getPageCache().get("accountorgId");
                // orgClick is updated only when an org is cached; otherwise it keeps its earlier
                // value.
                if (org != null && !"".equals(org)) {
                    // 组织变化
                    if (!defaultValue.equals(org)) {
                        this.orgClick = true;
                    } else {
                        orgClick = false;
                    }
                }
                continue;
            }
            // 成本账簿事件
            if (fieldName.startsWith("costaccount.")) {
                // 成本账簿值
                String accountId = this.getPageCache().get("costaccount");
                // A null cache entry leaves accountClick as it was. An empty string still takes
                // part in the comparison.
                if (accountId != null) {
                    if (!defaultValue.equals(accountId)) {
                        this.accountClick = true;
                    } else {
                        accountClick = false;
                    }
                }
                continue;
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 按期间编号降序，组织、成本账簿、成本中心、成本核算对象编号升序排序
        e.setOrderBy("period.number DESC, org.number ASC, costaccount.number ASC, costcenter.number ASC, costobject.billno ASC");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        // 从主页跳转过来时，使用传入的过滤条件
        if (isMatchCondition(paramMap) && isfirstSetFilterByMainPage) {
            String filterStr = (String) paramMap.get("filter");
            if (StringUtils.isNotBlank(filterStr)) {
                QFilter filter = QFilter.fromSerializedString(filterStr);
                // Clearing first makes the serialized filter replace the user's filters instead of
                // adding to them. The cost account and manuorg filters below are still added on
                // top of it.
                e.getQFilters().clear();
                e.getQFilters().add(filter);
            }
            // Reset even when no filter string was passed, so later refreshes use the user's own
            // filters.
            isfirstSetFilterByMainPage = false;
        }
        //过滤非当前成本核算组织下的成本账簿
        String orgId = getPageCache().get("accountorgId");
        // Restricts rows to the cost accounts of the cached org. Example: org 100 with cost
        // accounts 1 and 2 adds costaccount.id in (1, 2).
        if (StringUtils.isNotEmpty(orgId)) {
            DynamicObjectCollection costAccounts = StartCostHelper.getCostAccounts(Long.valueOf(orgId), true, AppIdHelper.getCurAppNum(this.getView()));
            Set<Object> costAccountIds = DynamicObjectHelper.getFieldSet(costAccounts, "id");
            e.getQFilters().add(new QFilter("costaccount.id", "in", costAccountIds));
        }
        // Null when no manufacturing-org restriction applies (see getManuOrgQFilter); otherwise it
        // narrows the list further.
        QFilter manuOrgQFilter = this.getManuOrgQFilter();
        if (manuOrgQFilter != null) {
            e.getQFilters().add(manuOrgQFilter);
        }
    }

    /**
     * Entity name of the list model, used as the permission key when loading accounting and
     * production orgs.
     */
    protected String getBillEntityId() {
        return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
    }

    /**
     * True only when the custom parameter "source" equals "GardHomePlugin"; a missing parameter
     * gives false.
     */
    private boolean isMatchCondition(Map<String, Object> paramMap) {
        boolean flag = false;
        String key = (String) paramMap.get("source");
        if ("GardHomePlugin".equals(key)) {
            flag = true;
        }
        return flag;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Arms the one-shot home-page handling for the next filterContainerInit and the next
        // setFilter.
        isFirstInitFilterByMainPage = true;
        isfirstSetFilterByMainPage = true;
    }

    /**
     * Overwrites defaults with the home-page parameters. Every column not matched here,
     * period.name and the manufacturing-org column included, gets its default set to null, which
     * discards the defaults chosen earlier in filterContainerInit.
     */
    private void mainPageFilterInit(List<FilterColumn> filterColumns, Map<String, Object> paramMap) {
        for (int i = filterColumns.size() - 1; i >= 0; i--) {
            FilterColumn filterColumn = filterColumns.get(i);
            CommonFilterColumn schemeFilterColumn = (CommonFilterColumn) filterColumn;
            String schemeFilterColumnName = schemeFilterColumn.getFieldName();
            if ("costaccount.name".equals(schemeFilterColumnName) && paramMap.get("costaccount") != null) {
                // The cost account items are rebuilt from the "org" parameter, so this branch
                // needs "org" as well as "costaccount".
                List<ComboItem> costaccountItems = StartCostHelper.getCostAccountItems(Long.valueOf(paramMap.get("org").toString()), AppIdHelper.getCurAppNum(this.getView()));
                schemeFilterColumn.setComboItems(costaccountItems);
                schemeFilterColumn.setDefaultValue(paramMap.get("costaccount").toString());
            } else if ("org.id".equals(schemeFilterColumnName) && paramMap.get("org") != null) {
                schemeFilterColumn.setDefaultValue(paramMap.get("org").toString());
            } else if ("bizstatus".equals(schemeFilterColumnName) && paramMap.get("bizstatus") != null) {
                schemeFilterColumn.setDefaultValues(new String[]{paramMap.get("bizstatus").toString()});
            } else {
                schemeFilterColumn.setDefaultValue((String) null);
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // initClickEvent must run before the combos and cache are rewritten, because it compares
        // the user's current selection with the previously cached values.
        this.initClickEvent(args);
        // A null initName means every column is initialised.
        this.filterContainerInit(args, null);
    }

    /**
     * initName limits the work to the one column with that field name (filterContainerSearchClick
     * passes "period.name"); null or empty handles all columns.
     */
    private void filterContainerInit(FilterContainerInitArgs args, String initName) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // Stored before the lookup check, so a later search click always has args to reuse.
        this.filterContainerInitArgs = args;
        // 查找界面不进此过程
        if (listShowParameter.isLookUp()) {
            return;
        }
        // 查询用户有权限的组织
        List<ComboItem> acctOrgs = OrgHelper.getAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        // 若组织为空，则清除所有过滤字段，返回
        if (CadEmptyUtils.isEmpty(acctOrgs)) {
            for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                listcomitem.clear();
            }
            return;
        }
        // 获取传递过来的参数
        Map<String, Object> paramMap = listShowParameter.getCustomParams();
        // 从自定义参数中获取，账簿组织、成本账簿 会计期间
        String orgId = this.getPageCache().get("accountorgId");
        boolean firstFlag = false;
        // The org is resolved only when the cache has none, in this order: the "org" parameter,
        // then the request's current org if checkOrgFunction accepts it with "10", then the first
        // permitted org. Only the parameter path sets firstFlag.
        if (orgId == null || "".equals(orgId)) {
            if (paramMap.containsKey("org")) {
                firstFlag = true;
                orgId = paramMap.get("org").toString();
            } else {
                Long currAcctOrg = RequestContext.get().getOrgId();
                boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(currAcctOrg, "10");
                if (isAccounting) {
                    orgId = currAcctOrg + "";
                } else {
                    ComboItem comboItem = acctOrgs.get(0);
                    orgId = comboItem.getValue();
                }
            }
            // Later calls take the org from the cache, so firstFlag is true only on the call that
            // first takes the org from the parameters.
            this.getPageCache().put("accountorgId", orgId);
        }

        List<ComboItem> costaccountItems = StartCostHelper.getCostAccountComboItemListBy(Long.valueOf(orgId), AppIdHelper.getCurAppNum(this.getView()));
        // An empty list stands in for null, so the isEmpty guards below can be used before get(0).
        if (costaccountItems == null) {
            costaccountItems = new ArrayList<>();
        }
        String costAccId = this.getPageCache().get("costaccountId");
        // Each of these four values is copied from the parameters only when the cache has none,
        // the parameter exists and the org came from parameters in this call. Example: empty cache
        // with {org:"100", costaccount:"5"} caches costaccountId "5".
        if ((costAccId == null || "".equals(costAccId)) && paramMap.containsKey("costaccount") && firstFlag) {
            costAccId = paramMap.get("costaccount").toString();
            this.getPageCache().put("costaccountId", costAccId);
        }
        String period = this.getPageCache().get("period");
        if ((period == null || "".equals(period)) && paramMap.containsKey("period") && firstFlag) {
            period = paramMap.get("period").toString();
            this.getPageCache().put("period", period);
        }
        String bizstatus = this.getPageCache().get("bizstatus");
        if ((bizstatus == null || "".equals(bizstatus)) && paramMap.containsKey("bizstatus") && firstFlag) {
            bizstatus = paramMap.get("bizstatus").toString();
            this.getPageCache().put("bizstatus", bizstatus);
        }

        String manuorg = this.getPageCache().get("manuorg");
        if ((manuorg == null || "".equals(manuorg)) && paramMap.containsKey("manuorg") && firstFlag) {
            manuorg = paramMap.get("manuorg").toString();
            this.getPageCache().put("manuorg", manuorg);
        }

        Iterator<FilterColumn> iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            // When initName is given, every other column is left as it is.
            if (StringUtils.isNotEmpty(initName) && !initName.equals(fieldName)) {
                continue;
            }
            switch (fieldName) {
                case "org.id":
                    if (listcomitem != null) {
                        listcomitem.clear();
                    }
                    // The org combo always shows the permitted orgs, with the resolved org as
                    // default.
                    commonFilterColumn.setComboItems(acctOrgs);
                    commonFilterColumn.setDefaultValue(orgId);
                    break;

                case "costaccount.name":
                    listcomitem.clear();
                    commonFilterColumn.setComboItems(costaccountItems);
                    // On first open the passed cost account is the default. Otherwise the first
                    // account is used and also cached, and the period case reads that cache, so it
                    // sees the new value only if its column comes later in the list.
                    if (firstFlag && StringUtils.isNotBlank(costAccId)) {
                        commonFilterColumn.setDefaultValue(costAccId);
                    } else if (!CollectionUtils.isEmpty(costaccountItems)) {
                        commonFilterColumn.setDefaultValue(costaccountItems.get(0).getValue());
                        this.getPageCache().put("costaccountId", costaccountItems.get(0).getValue());
                    }
                    break;

                case "period.name":
                    listcomitem.clear();
                    String costAccountId = null;
                    // Without a cached cost account the period combo stays empty and periodItems
                    // keeps its previous list.
                    if (!CadEmptyUtils.isEmpty(getPageCache().get("costaccountId"))) {
                        costAccountId = String.valueOf(getPageCache().get("costaccountId"));
                        this.periodItems = getPeriodComboItemsByLast(Long.parseLong(costAccountId));
                        commonFilterColumn.setComboItems(this.periodItems);
                        // The passed period is used only on first open; otherwise the first item,
                        // the current period, is the default.
                        if (firstFlag && StringUtils.isNotEmpty(period)) {
                            commonFilterColumn.setDefaultValues(new String[]{period});
                        } else if (!CollectionUtils.isEmpty(this.periodItems)) {
                            commonFilterColumn.setDefaultValue(this.periodItems.get(0).getValue());
                        }
                    }
                    break;
                case "bizstatus":
                    // Business status gets a default only from the parameters on first open;
                    // otherwise the column's own default is kept.
                    if (firstFlag && StringUtils.isNotEmpty(bizstatus)) {
                        commonFilterColumn.setDefaultValues(new String[]{bizstatus});
                    }
                    break;

                case "costobject.manuorg.name":
                    if (StringUtils.isEmpty(orgId)) {
                        // Returning here ends the whole init, so mainPageFilterInit is also
                        // skipped.
                        this.getView().showTipNotification(ResManager.loadKDString("当前用户没有有权限的核算组织权限", "CostConfirmListPlugin_0", "macc-sca-form", new Object[0]));
                        return;
                    }

                    // For an org without multi-factory the column is removed from the list through
                    // the iterator, so it is not shown at all.
                    if (!OrgHelper.isOrgEnableMultiFactory(Long.valueOf(orgId))) {
                        iterator.remove();
                        continue;
                    }
                    listcomitem.clear();
                    List<ComboItem> comboItems = getManuOrgComboItemsList(Long.valueOf(orgId));
                    commonFilterColumn.setComboItems(comboItems);
                    if (firstFlag && StringUtils.isNotEmpty(manuorg)) {
                        // The cached manuorg is read as a JSON array, and each element becomes one
                        // default value. Example: ["11","12"] preselects 11 and 12.
                        JSONArray jsonArray = JSONArray.fromObject(manuorg);
                        String[] arr = new String[jsonArray.size()];
                        int i = 0;
                        for (Object o : jsonArray) {
                            arr[i] = o.toString();
                            i++;
                        }
                        commonFilterColumn.setDefaultValues(arr);
                    } else if (!CollectionUtils.isEmpty(comboItems)) {
                        ComboItem item = comboItems.get(0);
                        commonFilterColumn.setDefaultValue(item.getValue());
                    }
                    break;
                default:
                    break;
            }
        }
        firstFlag = false;
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // 从主页跳转过来时，使用传入的参数初始化过滤字段
        if (isMatchCondition(paramMap) && isFirstInitFilterByMainPage) {
            mainPageFilterInit(filterColumns, paramMap);
            isFirstInitFilterByMainPage = false;
        }
    }

    /**
     * Builds at most three items in order: current period, previous, the one before that. It stops
     * at the first missing period. Example: if the current period's predecessor has no
     * predecessor, two items are returned; with no current period the list is empty.
     */
    protected List<ComboItem> getPeriodComboItemsByLast(Long costAccountId) {
        List<ComboItem> periodComboItems = new ArrayList<>();
        DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        if (curPeriod == null) {
            return periodComboItems;
        }
        addCombItem(periodComboItems, (String) null, curPeriod);
        DynamicObject prePeriod = PeriodHelper.getPreviousPeriod(curPeriod.getPkValue());
        if (prePeriod == null) {
            return periodComboItems;
        }
        addCombItem(periodComboItems, (String) null, prePeriod);
        DynamicObject prePrePeriod = PeriodHelper.getPreviousPeriod(prePeriod.getPkValue());
        if (prePrePeriod == null) {
            return periodComboItems;
        }
        addCombItem(periodComboItems, (String) null, prePrePeriod);
        return periodComboItems;
    }

    /**
     * A null period is skipped. The item value is the period id as a string; an empty caption
     * falls back to the period name, and every caller here passes null.
     */
    private void addCombItem(List<ComboItem> periodComboItems, String caption, DynamicObject period) {
        if (null == period) {
            return;
        }
        ComboItem item = new ComboItem();
        String periodId = period.getString("id");
        if (kd.bos.util.StringUtils.isEmpty(caption)) {
            item.setCaption(new LocaleString(period.getString("name")));
        } else {
            item.setCaption(new LocaleString(caption));
        }
        item.setValue(periodId);
        periodComboItems.add(item);
    }

    /**
     * Production orgs under the accounting org that the user may access for this entity, as combo
     * items for the manufacturing-org filter.
     */
    protected List<ComboItem> getManuOrgComboItemsList(Long orgId) {
        return ImportServiceHelper.getPermProOrgsByAccOrg(orgId, this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // After an org change the old cost account and period no longer belong to the new org, so
        // their custom filters are removed before the values are read.
        if (this.orgClick) {
            ClickEventHelper.deleteCustomFilter(args, "costaccount.id");
            ClickEventHelper.deleteCustomFilter(args, "period.id");
        }
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        // Without custom filters nothing is cached, and setPeriodValue is not called.
        if (customfilter == null || customfilter.isEmpty()) return;
        String accountorgId = "";
        // Starts empty, so setPeriodValue does nothing unless a period filter with a value is
        // found.
        Map<String, List<Object>> nowPeriodMap = Maps.newHashMapWithExpectedSize(16);
        for (int i = 0; i < customfilter.size(); i++) {
            Map<String, List<Object>> filter = customfilter.get(i);
            List<Object> listFieldName = filter.get("FieldName");
            List<Object> listValue = filter.get("Value");
            // Entries without values are skipped. FieldName and Value are read as parallel lists
            // by index.
            if (CadEmptyUtils.isEmpty(listValue)) {
                continue;
            }
            for (int j = 0; j < listFieldName.size(); j++) {
                String fieldName = (String) listFieldName.get(j);
                switch (fieldName) {
                    case "org.id":
                        accountorgId = (String) listValue.get(j);
                        this.getPageCache().put("accountorgId", accountorgId);
                        // Clearing the cost account makes the full re-init below pick the new
                        // org's first account, cache it and rebuild the periods.
                        this.getPageCache().put("costaccountId", "");
                        this.filterContainerInit(this.filterContainerInitArgs);
                        break;
                    case "costaccount.id":
                        String costaccountId = (String) listValue.get(j);
                        this.getPageCache().put("costaccountId", costaccountId);
                        // A cost account change only needs the period column rebuilt for the new
                        // account.
                        this.filterContainerInit(this.filterContainerInitArgs, "period.name");
                        break;
                    case "period.id":
                        // The map itself is kept so setPeriodValue can rewrite its Value list in
                        // place and change what is searched.
                        nowPeriodMap = filter;
                        String periodId = (String) listValue.get(j);
                        this.getPageCache().put("period", periodId);
                        break;
                    default:
                        break;
                }
            }
        }

        // Called after the loop, so it checks against periodItems as rebuilt by any org or account
        // change in the same click.
        setPeriodValue(nowPeriodMap);
    }

    /**
     * Edits the search's period Value list in place. With no period items the value becomes "" and
     * the cached period is cleared. An explicit "" only clears the cache. A value outside the
     * items is replaced by the first item. Example: items [301, 300, 299] and selection 250 give
     * 301.
     */
    private void setPeriodValue(Map<String, List<Object>> nowPeriodMap) {
        if (kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(nowPeriodMap)) {
            return;
        }

        if (kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(periodItems)) {
            // 期间为空
            List<Object> value = nowPeriodMap.get("Value");
            if (!kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(value)) {
                value.clear();
                value.add("");
                this.getPageCache().put("period", "");
            }
        } else {
            List<Object> values = nowPeriodMap.get("Value");
            if (!kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(values)) {
                Set<String> collect = periodItems.stream().map(ComboItem::getValue).collect(Collectors.toSet());
                if ("".equals(values.get(0))) {
                    getView().getPageCache().put("period", "");
                } else if (!collect.contains(values.get(0))) {
                    // 所选期间不在可选期间内时，取第一个可选期间
                    values.clear();
                    values.add(periodItems.get(0).getValue());
                    this.getView().getPageCache().put("period", periodItems.get(0).getValue());
                }
            }
        }
    }

    /**
     * Returns a filter only when no manuorg is cached and the cached org uses multiple factories;
     * in every other case it returns null and no restriction is added here.
     */
    protected QFilter getManuOrgQFilter() {
        QFilter manuOrgQf = null;
        String manuOrgId = this.getPageCache().get("manuorg");
        if (kd.bos.util.StringUtils.isEmpty(manuOrgId)) {
            String orgId = this.getPageCache().get("accountorgId");
            if (!kd.bos.util.StringUtils.isEmpty(orgId)) {
                Long orgIdL = Long.valueOf(orgId);
                if (OrgHelper.isOrgEnableMultiFactory(orgIdL)) {
                    List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgIdL, this.getBillEntityId());
                    if (!kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)) {
                        manuOrgQf = new QFilter("costobject.manuorg.id", "in", userHasPermProOrgsByAccOrg);
                    } else {
                        // With no permitted production org the in-list would be empty, so a filter
                        // on id -1 is used instead.
                        manuOrgQf = new QFilter("costobject.manuorg.id", "=", -1L);
                    }
                }
            }
        }

        return manuOrgQf;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            // When a reminder is needed the list operation is cancelled and the modal is shown;
            // closedCallBack then runs the operation through unconfirm(). Otherwise the operation
            // proceeds and afterDoOperation handles the calculation.
            case OP_KEY_CONFIRM:
                boolean needConfirm = this.confirmCheck(e);
                if (!needConfirm) {
                    return;
                }

                e.setCancel(true);
                this.showSelfConfirm(OP_KEY_CONFIRM);
                break;
            case OP_KEY_UNCONFIRM:
                needConfirm = this.unconfirmCheck(e);
                if (!needConfirm) {
                    return;
                }

                e.setCancel(true);
                this.showSelfConfirm(OP_KEY_UNCONFIRM);
                break;
            case "inittip":
                // 初始化弹窗提示
                this.initTip();
                break;
            default:
                break;
        }
    }

    private void initTip() {
        // Without a record for the user there is nothing to reset.
        DynamicObject userRecord = getUserRecord();
        if (userRecord != null) {
            // The queried row is only a projection, so the full entity is loaded by id before it
            // is changed and saved.
            DynamicObject userdatarecord = BusinessDataServiceHelper.loadSingle(userRecord.get("id"), ENTITY_CAD_USERDATARECORD);
            userdatarecord.set("id", userRecord.get("id"));
            userdatarecord.set("confirmnottip", false);
            userdatarecord.set("unconfirmnottip", false);
            userdatarecord.set("modifytime", new Date());
            userdatarecord.set("user", RequestContext.get().getUserId());
            SaveServiceHelper.update(userdatarecord);
        }
    }

    /**
     * @Description 选中的成本确认单中存在未确认单据且用户未设置不再提示时，需要弹出确认提示
     */
    private boolean confirmCheck(BeforeDoOperationEventArgs e) {
        // An empty selection never triggers the reminder, and neither does a user flag set by
        // updateTipRecord.
        ListSelectedRowCollection rows = e.getListSelectedData().getBillListSelectedRowCollection();
        if (rows == null || rows.isEmpty()) {
            return false;
        }

        DynamicObject userRecord = getUserRecord();
        if (userRecord != null && userRecord.getBoolean("confirmnottip")) {
            return false;
        }
        Object[] ids = rows.getPrimaryKeyValues();
        QFilter idQF = new QFilter("id", "in", ids);
        QFilter bizStatusQF = new QFilter("bizstatus", "=", "A");
        // True when at least one selected bill has bizstatus "A".
        boolean existNotConfirm = QueryServiceHelper.exists("sca_costconfirm", new QFilter[]{idQF, bizStatusQF});
        return existNotConfirm;
    }

    /**
     * @Description 选中成本确认单对应的成本核算对象在同期存在未生成凭证的完工差异单且用户未设置不再提示时，需要弹出反确认提示
     */
    private boolean unconfirmCheck(BeforeDoOperationEventArgs e) {
        ListSelectedRowCollection rows = e.getListSelectedData().getBillListSelectedRowCollection();
        if (rows == null || rows.isEmpty()) {
            return false;
        }

        DynamicObject userRecord = getUserRecord();
        if (userRecord != null && userRecord.getBoolean("unconfirmnottip")) {
            return false;
        }
        Object[] ids = rows.getPrimaryKeyValues();
        // Only cost object and period are loaded. The "_id" suffixed fields give the referenced
        // ids.
        DynamicObject[] costObjects = BusinessDataServiceHelper.load("sca_costconfirm", "costobject,period",
                new QFilter[]{new QFilter("id", "in", ids)});
        Set<Long> costObjectIds = new HashSet<>(10);
        Set<Long> periodIds = new HashSet<>(10);
        for (DynamicObject costObject : costObjects) {
            costObjectIds.add(costObject.getLong("costobject_id"));
            periodIds.add(costObject.getLong("period_id"));
        }
        // Cost objects and periods are collected as separate sets. For selections (X, P1) and (Y,
        // P2), a voucherless diff bill of X in P2 also returns true.
        QFilter idQF = new QFilter("costobject", "in", costObjectIds);
        QFilter[] qf = new QFilter[]{idQF};
        String fields = "id,billno,vouchernum,period";
        DynamicObjectCollection finishdiffBills = QueryServiceHelper.query("sca_finishdiffbill", fields, qf);
        if (finishdiffBills == null || finishdiffBills.isEmpty()) {
            return false;
        }

        for (DynamicObject bill : finishdiffBills) {
            String voucher = bill.getString("vouchernum");
            // A null or empty voucher number in one of the selected periods is enough to require
            // the reminder.
            if ((voucher == null || "".equals(voucher)) && periodIds.contains(bill.getLong("period"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the current user's reminder record; returns null when none exists, which callers
     * treat as "remind".
     */
    private DynamicObject getUserRecord() {
        String userId = RequestContext.get().getUserId();
        QFilter userQF = new QFilter("user", "=", Long.valueOf(userId));
        String fields = "id,unconfirmnottip,confirmnottip,modifytime";
        return QueryServiceHelper.queryOne(ENTITY_CAD_USERDATARECORD, fields, new QFilter[]{userQF});
    }

    private void showSelfConfirm(String tipType) {
        FormShowParameter fsp = new FormShowParameter();
        // One form serves both reminders; tipType tells it which one, and it is expected back in
        // the return data.
        fsp.setFormId("sca_costconfirm_unconfirm");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("tipType", tipType);
        // The action id "confirmTip" is what routes the dialog result to closedCallBack.
        fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "confirmTip"));
        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case "confirmTip":
                Map<String, Object> dataMap = (Map) e.getReturnData();
                // Closing the dialog without return data runs nothing, so the operation cancelled
                // in beforeDoOperation is not carried out.
                if (dataMap == null) {
                    return;
                }
                String tipType = (String) dataMap.get("tipType");
                boolean notshowagain = (boolean) dataMap.get("confirm");
                if (notshowagain) {
                    //勾选了不再提示，记录用户不再提示标记
                    updateTipRecord(tipType);
                }
                //执行确认反确认操作
                unconfirm(tipType);
                break;
            default:
                break;
        }
    }

    /**
     * Runs the operation named by tipType ("op_confirm" or "op_unconfirm") on the current
     * selection. On a successful confirm it calls calcPriceDiff directly; the list is refreshed
     * whether or not it succeeded.
     */
    private void unconfirm(String tipType) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        OperationResult operationResult = OperationServiceHelper.executeOperate(tipType,
                "sca_costconfirm", selectedRows.getPrimaryKeyValues(), OperateOption.create());
        if (!operationResult.isSuccess()) {
            this.getView().showOperationResult(operationResult);
        } else {
            if (OP_KEY_CONFIRM.equals(tipType)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("确认成功。", "CostConfirmListPlugin_1", "macc-sca-form", new Object[0]));
                this.calcPriceDiff();
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("反确认成功。", "CostConfirmListPlugin_2", "macc-sca-form", new Object[0]));
            }
        }
        this.getView().invokeOperation("refresh");
    }

    /**
     * Any tipType other than "op_confirm" sets the unconfirm flag. The user's record is created
     * when it is missing, otherwise it is loaded and updated.
     */
    private void updateTipRecord(String tipType) {
        DynamicObject userRecord = getUserRecord();
        String notTip = "";
        if (OP_KEY_CONFIRM.equals(tipType)) {
            notTip = "confirmnottip";
        } else {
            notTip = "unconfirmnottip";
        }
        if (userRecord == null) {
            DynamicObject userdatarecord = BusinessDataServiceHelper.newDynamicObject(ENTITY_CAD_USERDATARECORD);
            userdatarecord.set(notTip, true);
            userdatarecord.set("modifytime", new Date());
            userdatarecord.set("user", RequestContext.get().getUserId());
            SaveServiceHelper.save(new DynamicObject[]{userdatarecord});
        } else {
            DynamicObject userdatarecord = BusinessDataServiceHelper.loadSingle(userRecord.get("id"), ENTITY_CAD_USERDATARECORD);
            userdatarecord.set(notTip, true);
            userdatarecord.set("modifytime", new Date());
            userdatarecord.set("user", RequestContext.get().getUserId());
            SaveServiceHelper.update(userdatarecord);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        super.billListHyperLinkClick(e);
        // Cancels the default link handling and opens the detail report in a new main tab for the
        // clicked bill.
        e.setCancel(true);
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId("sca_calcdetailitemprt");
        rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> param = getSelectedData();
        rsp.setCustomParams(param);
        rsp.setCustomParam("source", "HyperLink");
        this.getView().showForm(rsp);
    }

    /**
     * Uses the row under the click (current selected row info), not the whole selection.
     */
    private Map<String, Object> getSelectedData() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRow listSelectedRow = billList.getCurrentSelectedRowInfo();
        Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
        String fields = "org,costaccount,currency,period,costcenter,costobject,bizstatus";
        DynamicObject costconfrim = QueryServiceHelper.queryOne("sca_costconfirm", fields,
                new QFilter[]{new QFilter("id", "=", primaryKeyValue)});
        return this.getCustomFilterParam(costconfrim);
    }

    /**
     * Copies the bill's header fields into the report's custom parameters and marks the call with
     * fromCostConfirm.
     */
    private Map<String, Object> getCustomFilterParam(DynamicObject costconfrim) {
        Map<String, Object> map = new HashMap<>();
        map.put("org", costconfrim.get("org"));
        map.put("costaccount", costconfrim.get("costaccount"));
        map.put("currency", costconfrim.get("currency"));
        map.put("period", costconfrim.get("period"));
        map.put("costcenter", costconfrim.get("costcenter"));
        map.put("costobject", costconfrim.get("costobject"));
        map.put("bizstatus", costconfrim.get("bizstatus"));
        map.put("fromCostConfirm", Boolean.TRUE);
        return map;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A missing operation result is treated as success. The calculation runs only for the
        // confirm operation (OP_KEY_CONFIRM).
        if (e.getOperationResult() == null || e.getOperationResult().isSuccess()) {
            if (OP_KEY_CONFIRM.equals(e.getOperateKey())) {
                this.calcPriceDiff();
            }
        }
    }

    /**
     * Groups the selected bills whose diff is non-null and non-zero by cost account, and runs one
     * PRICEDIFF calculation per account. Example: A(account 1, diff 5), B(account 1, diff 0),
     * C(account 2, diff -3) give two runs: account 1 with A's cost object and account 2 with C's.
     */
    private void calcPriceDiff() {
        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection selectRows = list.getSelectedRows();
        // 成本确认
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("sca_costconfirm");
        // Full bills are reloaded so diff, org, currency and cost object reflect the state after
        // the operation.
        DynamicObject[] items = BusinessDataServiceHelper.load(selectRows.getPrimaryKeyValues(), type);
        // 过滤出成本确认单差异非零的数据(value: 成本确认单集合)
        Map<Object, List<DynamicObject>> map = new HashMap<>();
        for (DynamicObject item : items) {
            if (item.getBigDecimal("diff") != null && BigDecimal.ZERO.compareTo(item.getBigDecimal("diff")) != 0) {
                map.computeIfAbsent(item.getDynamicObject("costaccount").getPkValue(), s -> new ArrayList<>()).add(item);
            }
        }
        // 遍历成本账簿(key:成本账簿id)
        for (Map.Entry<Object, List<DynamicObject>> entry : map.entrySet()) {
            List<DynamicObject> acctList = entry.getValue();
            CalcDataArgs args = new CalcDataArgs();
            args.setIncludSettledObject(false);
            // Org and currency come from the first bill in the group.
            args.setOrgId(acctList.get(0).getDynamicObject("org").getPkValue());
            args.setCostAcctId(entry.getKey());
            args.setCurrencyId(acctList.get(0).getDynamicObject("currency").getPkValue());
            args.setCostObjects(new HashSet<>());
            for (DynamicObject item : acctList) {
                // 差异非零的成本确认单对应的成本对象
                args.getCostObjects().add(item.getDynamicObject("costobject").getPkValue());
            }
            // The period is the cost account's current period, not the bills' own period. The key
            // is cast to Long, so the account's primary key must be a Long.
            args.setPeriodId(PeriodHelper.getCurrentPeriod((Long) entry.getKey()).getPkValue());
            CalcStrategyProcessor processor = new CalcStrategyProcessor(CalcEnum.PRICEDIFF,args);
            processor.calculate();
        }
    }
}
