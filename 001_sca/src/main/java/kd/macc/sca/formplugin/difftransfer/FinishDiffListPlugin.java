/*
 * Manages the list of finish-difference bills and its cascading filters: the accounting org drives
 * the cost account list, and the cost account drives the period list, with the manufacturing-org
 * list also loaded from the org. The chosen values are shared through the page cache keys "orgId",
 * "costaccountId" and "period". The first filter initialisation stores its args so that a later
 * search click can rebuild the dependent combos after the user changes the org or cost account.
 * setFilter adds a manufacturing-org restriction and sorts by bill number. The trackdown operation
 * finds the cost adjustment records whose entry source bill number matches the selected bills and
 * opens them.
 */
package kd.macc.sca.formplugin.difftransfer;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.formplugin.base.BaseManuorgListPlugin;

/**
 * Depends on the page cache holding the ids chosen in the filter panel; setFilter, trackDown and
 * the period reset all read them back from there instead of from the filter columns.
 */
public class FinishDiffListPlugin extends BaseManuorgListPlugin {

    /**
     * Kept from the last non-lookup filter initialisation; filterContainerSearchClick passes it
     * back into filterContainerInit to rebuild the combos, and skips that rebuild while it is
     * still null.
     */
    private FilterContainerInitArgs filterContainerInitArgs = null;
    /**
     * Holds the period items built by the latest resetPeriod call; setPeriodValue checks the
     * searched period against this list.
     */
    private List<ComboItem> periodComboItems = null;
    /**
     * 追溯
     */
    private static final String BAR_TRACKDOWN = "bar_trackdown";
    private static final String RD_TRACKDOWN = "rd_trackdown";
    /**
     * Set by initClickEvent when the org selected in the filter panel differs from the cached org;
     * while true, a search drops the stale cost account and period conditions.
     */
    private boolean orgClick = false;

    /**
     * Uses the list model's entity type name, so the org and permission lookups follow whichever
     * entity this list is showing.
     */
    protected String getBillEntityId() {
        return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        //点击相应条件时，先清空其后的条件
        initClickEvent(args);
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = ((ListShowParameter) this.getView().getFormShowParameter());
        // In lookup mode only the base initialisation runs, and the args are not stored.
        if (listShowParameter.isLookUp()) {
            return;
        }

        filterContainerInitArgs=args;
        List<ComboItem> acctOrgs =
                OrgHelper.getAccountOrg(getBillEntityId(), (String) this.getView().getFormShowParameter().getAppId());


        // When there is no accounting org, only the cost account combo is emptied and the method
        // stops, so no orgId is cached and later searches have nothing to cascade from.
        if(CadEmptyUtils.isEmpty(acctOrgs)){
            for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                if("costaccount.name".equals(fieldName)){
                    commonFilterColumn.getComboItems().clear();
                }
            }
            return ;
        }
        // The org is chosen only once per page and then cached. If the request's org passes
        // checkOrgFunction with code "10" it is used; otherwise the first accounting org in the
        // list is used.
        String orgId = getPageCache().get("orgId");
        if(orgId==null||"".equals(orgId)){
            Long currAcctOrg = RequestContext.get().getOrgId();
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(currAcctOrg, "10");
            if(isAccounting){
                orgId = currAcctOrg+"";
            }else{
                ComboItem comboItem = acctOrgs.get(0);
                orgId = comboItem.getValue();
            }

            getPageCache().put("orgId", orgId);
        }

        // An empty orgId is passed as 0, so both helpers are still called instead of parsing an
        // empty string.
        List<ComboItem> costaccountItems = StartCostHelper.getCostAccountItems(StringUtils.isEmpty(orgId) ? 0 : Long.parseLong(orgId), AppIdHelper.getCurAppNum(this.getView()));
        List<ComboItem> manuOrgItems = ImportServiceHelper.getPermProOrgsByAccOrg(StringUtils.isEmpty(orgId) ? 0 : Long.parseLong(orgId), getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));

        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            // Each common filter column is refilled by its field name. Columns not named here keep
            // whatever the base plugin gave them.
            switch(fieldName) {
                case "org.id":
                    listcomitem.clear();
                    commonFilterColumn.setComboItems(acctOrgs);
                    commonFilterColumn.setDefaultValue(orgId);
                    break;
                case "costaccount.name":
                    listcomitem.clear();
                    commonFilterColumn.setComboItems(costaccountItems);
                    // The first cost account becomes the default and is cached. The period case
                    // reads that cached id, so it only sees the new value if the cost account
                    // column comes before the period column; otherwise it uses the earlier cached
                    // id.
                    if (!CollectionUtils.isEmpty(costaccountItems)) {
                        commonFilterColumn.setDefaultValue(((ComboItem)costaccountItems.get(0)).getValue());
                        getPageCache().put("costaccountId", ((ComboItem)costaccountItems.get(0)).getValue());
                    }
                    break;
                case "manuorg.name":
                    listcomitem.clear();
                    commonFilterColumn.setComboItems(manuOrgItems);
                    break;
                case "period.name":
                    String costAccoutId = getPageCache().get("costaccountId");
                    resetPeriod(commonFilterColumn, costAccoutId);
                    break;
            }
        }
    }

    /**
     * Detects an org change before the filter is rebuilt. The first selected value of any "org."
     * column is compared with the cached orgId. With no selection the value is "", which differs
     * from any cached org and so counts as a change. With no cached org, orgClick keeps its
     * previous value.
     */
    private void initClickEvent(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator<FilterColumn> filterColumnIterator = filterColumns.iterator();
        while (filterColumnIterator.hasNext()) {
            FilterColumn filterColumn = filterColumnIterator.next();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            List selectValue = (List) ClickEventHelper.getSelectValue(commonFilterColumn.getClass(), commonFilterColumn);

            boolean selNotNull = (selectValue != null && selectValue.size() > 0);
            Object defaultValue = "";
            if (selNotNull) {
                defaultValue = selectValue.get(0);
            }
            if (fieldName.startsWith("org.")) {
                String org = getPageCache().get("orgId");
                if(org!=null&&!"".equals(org)){
                    if(!defaultValue.equals(org)){
                        orgClick=true;
                    }else{
                        orgClick=false;
                    }
                }

            }
        }

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args){
        super.filterContainerSearchClick(args);
        // After an org switch, the old cost account and period belong to the previous org, so they
        // are removed before the filter values are read.
        if(orgClick){
            ClickEventHelper.deleteCustomFilter(args, "costaccount.id");
            ClickEventHelper.deleteCustomFilter(args, "period.id");
        }
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();

        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if (customfilter == null || customfilter.isEmpty()) {
            return;
        }
        String orgId="";
        // Stays empty unless a period condition with a value is found; setPeriodValue returns at
        // once on an empty map.
        Map<String, List<Object>> nowPeriodMap = Maps.newHashMapWithExpectedSize(16);
        for (int i = 0; i < customfilter.size(); i++) {
            Map<String, List<Object>> filter = customfilter.get(i);
            List<Object> listFieldName = filter.get("FieldName");
            List<Object> listValue = filter.get("Value");
            if (CadEmptyUtils.isEmpty(listValue)) {
                continue;
            }
            // Field names and values are paired by index within one condition map. Maps with no
            // values are skipped above.
            for (int j = 0; j < listFieldName.size(); j++) {
                String fieldName = (String) listFieldName.get(j);
                switch (fieldName) {
                    // Changing the org clears the cached cost account and reruns the full
                    // initialisation. That picks the new org's first cost account and rebuilds the
                    // periods from it.
                    case "org.id":
                        orgId = (String)listValue.get(j);
                        getPageCache().put("orgId",orgId);
                        getPageCache().put("costaccountId", "");
                        if (filterContainerInitArgs != null) {
                            filterContainerInit(filterContainerInitArgs);
                        }
                        break;
                    // Changing the cost account rebuilds only the period column, and the other
                    // combos keep their items.
                    case "costaccount.id":
                        String costaccountId = (String)listValue.get(j);
                        getPageCache().put("costaccountId",costaccountId );
                        if (filterContainerInitArgs != null) {
                            filterContainerInit(filterContainerInitArgs,"period");
                        }
                        break;
                    case "manuorg.id":
                        String cachedOrgId = getPageCache().get("orgId");
                        if (StringUtils.isEmpty(cachedOrgId)) {
                            this.getView().showTipNotification(ResManager.loadKDString("请确认核算组织。",
                                    "FinishDiffListPlugin_0", "macc-sca-form"));
                        }
                        break;
                    // The condition map itself is kept, so setPeriodValue can rewrite its Value
                    // list in place and the search then runs with the corrected period.
                    case "period.id":
                        nowPeriodMap=filter;
                        String val = (String) listValue.get(j);
                        getPageCache().put("period", val);
                        break;
                    default:
                        break;
                }
            }
        }
        // Runs after the loop, so any rebuild triggered by an org or cost account change has
        // already replaced periodComboItems.
        setPeriodValue(nowPeriodMap);
    }
    /**
     * Makes the searched period one that the current combo offers. With no period items, the value
     * becomes "". Otherwise a value of "" is kept, and a value missing from the items is replaced
     * by the first item, the current period. For example, with items [P3, P2, P1] and a searched
     * P0, both the value and the cached "period" become P3.
     */
    private void setPeriodValue(Map<String, List<Object>> nowPeriodMap) {
        if(CadEmptyUtils.isEmpty(nowPeriodMap)){
            return;
        }

        if (CadEmptyUtils.isEmpty(periodComboItems)) {
            List<Object> value = nowPeriodMap.get("Value");
            if(CadEmptyUtils.isEmpty(value)){
                return;
            }
           value.clear();
            value.add("");
            getPageCache().put("period", "");
        } else {
            List<Object> values = nowPeriodMap.get("Value");
            if(CadEmptyUtils.isEmpty(values)){
                return;
            }
            Set<String> collect = periodComboItems.stream().map(ComboItem::getValue).collect(Collectors.toSet());
            if("".equals(values.get(0))){
                getView().getPageCache().put("period", "");
            }else if(!collect.contains(values.get(0))){
                values.clear();
                values.add(periodComboItems.get(0).getValue());
                getView().getPageCache().put("period", periodComboItems.get(0).getValue());
            }

        }


    }

    /**
     * Runs the base initialisation and then resets only the period columns. An empty initName lets
     * every column through to the "period." check; otherwise only columns whose name contains
     * initName are checked.
     */
    private void filterContainerInit(FilterContainerInitArgs args,String initName) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }

        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();

            if(!kd.bos.util.StringUtils.isNotEmpty(initName)||fieldName.contains(initName)){
                if(!fieldName.startsWith("period.")){
                    continue;
                }

                String costAccoutId = getPageCache().get("costaccountId");
                resetPeriod(commonFilterColumn, costAccoutId);
            }
        }

    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{BAR_TRACKDOWN});
    }

    /**
     * Bills opened from this list are shown read-only.
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        e.getParameter().setStatus(OperationStatus.VIEW);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        switch (afterDoOperationEventArgs.getOperateKey()) {
            // Only the trackdown operation key gets extra handling here; every other operation is
            // left to the base plugin.
            case RD_TRACKDOWN:
                trackDown();
                break;
        }
    }


    /**
     * Adds the manufacturing-org restriction only when getManuOrgQFilter returns one, and always
     * orders the list by bill number, newest first.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter manuOrgQFilter = getManuOrgQFilter();
        if (manuOrgQFilter != null) {
            e.getQFilters().add(manuOrgQFilter);
        }
        e.setOrderBy("billno desc");
    }

    /**
     * Builds a restriction only when no "manuorg" value is cached, an orgId is cached, and that
     * org has multiple factories enabled. In every other case it returns null and no restriction
     * is added.
     */
    protected QFilter getManuOrgQFilter() {
        QFilter manuOrgQf = null;
        String manuOrgId = (String)getPageCache().get("manuorg");
        if (kd.bos.util.StringUtils.isEmpty(manuOrgId)) {
            String orgId = (String)getPageCache().get("orgId");
            if (!kd.bos.util.StringUtils.isEmpty(orgId)) {
                Long orgIdL = Long.valueOf(orgId);
                if (OrgHelper.isOrgEnableMultiFactory(orgIdL)) {
                    List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgIdL, getBillEntityId());
                    if (!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)) {
                        // Adding 0 keeps rows with no manufacturing org (id 0) visible beside
                        // those of the permitted orgs.
                        userHasPermProOrgsByAccOrg.add(0L);
                        manuOrgQf = new QFilter("manuorg", "in", userHasPermProOrgsByAccOrg);
                    } else {
                        // With no permitted manufacturing orgs, only rows whose manufacturing org
                        // is 0 are listed.
                        manuOrgQf = new QFilter("manuorg", "=", Long.valueOf(0L));
                    }
                }
            }
        }

        return manuOrgQf;
    }

    /**
     * Needs a cached org and at least one selected row, and shows a tip and stops if either is
     * missing.
     */
    private void trackDown() {
        String org = getPageCache().get("orgId");
        if (StringUtils.isEmpty(org)) {
            this.getView().showTipNotification(ResManager.loadKDString("请确认核算组织。",
                "FinishDiffListPlugin_0", "macc-sca-form"));
            return;
        }

        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (CadEmptyUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要下查的数据。",
                "FinishDiffListPlugin_1", "macc-sca-form"));
            return;
        }

        List<QFilter> qfList = new ArrayList<>();
        // The same filter list is used for the id query and passed on to showBillByPkId.
        qfList.add(new QFilter("calorg", "=", Long.parseLong(org)));
        String costaccountId = getPageCache().get("costaccountId");
        if (StringUtils.isNotEmpty(costaccountId)) {
            qfList.add(new QFilter("costaccount", "=",Long.parseLong(costaccountId)));
        }

        Set<String> billNos = new HashSet<>();
        selectedRows.forEach(p -> billNos.add(p.getBillNo()));
        // Matches adjustment entries by the selected rows' bill numbers; the set removes duplicate
        // numbers when several selected rows share one.
        qfList.add(new QFilter("entryentity.srcbillnum", "in", billNos));

        // Only ids are queried; pkIds is filled from them, so a bill with several matching entries
        // appears only once.
        DynamicObjectCollection costAdjusts = QueryServiceHelper.query("cal_costadjust_subentity", "id",
                qfList.toArray(new QFilter[0]));
        if (costAdjusts == null || costAdjusts.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有下查的单据。",
                "FinishDiffListPlugin_2", "macc-sca-form"));
            return;
        }

        Set<Long> pkIds = new HashSet<>();
        costAdjusts.forEach(t -> pkIds.add(t.getLong("id")));
        DiffTransferCommon.showBillByPkId(this.getView(), "cal_costadjust_subentity", pkIds, qfList);
    }


    /**
     * Rebuilds the period combo from the cost account id, using 0 when the id is empty. The first
     * item (the current period) becomes both the default and the cached "period". With no items,
     * the combo is left empty and the default is "". This call always replaces periodComboItems.
     */
    protected void resetPeriod(CommonFilterColumn commonFilterColumn,String costAccoutId){
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        Long costAccout = 0L;
        if (kd.bos.util.StringUtils.isNotEmpty(costAccoutId)) {
            costAccout = Long.parseLong(costAccoutId);
        }
        periodComboItems = getPeriodComboItemsByLast(costAccout);
        if (CollectionUtils.isEmpty( periodComboItems)) {
            commonFilterColumn.setDefaultValue("");
            return;
        }
        commonFilterColumn.setComboItems( periodComboItems);
        commonFilterColumn.setDefaultValue( periodComboItems.get(0).getValue());
        getPageCache().put("period",  periodComboItems.get(0).getValue());
    }

    /**
     * 获取当前期间及其前两个期间
     * @param costAccountId 成本账簿
     * @return List<ComboItem>
     */
    protected List<ComboItem> getPeriodComboItemsByLast(Long costAccountId) {

        // Items are added in the order current, previous and the one before, and the list stops at
        // the first period that cannot be found. The result therefore holds 0 to 3 items, and it
        // is empty when there is no current period.
        List<ComboItem> periodComboItems = new ArrayList<>();

        DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);//当前会计期间

        if (curPeriod == null) {
            return periodComboItems;
        }
        addCombItem(periodComboItems,null, curPeriod);

        DynamicObject prePeriod =
            PeriodHelper.getPreviousPeriod(curPeriod.getPkValue());//上一期间
        if (prePeriod == null) {
            return periodComboItems;
        }
        addCombItem(periodComboItems,null, prePeriod);

        DynamicObject prePrePeriod =
            PeriodHelper.getPreviousPeriod(prePeriod.getPkValue());//上上期间
        if (prePrePeriod == null) {
            return periodComboItems;
        }
        addCombItem(periodComboItems,null, prePrePeriod);

        return periodComboItems;
    }

    /**
     * Every call in this class passes a null caption, so the caption is the period's name. The
     * value is always the period id as a string.
     */
    private void addCombItem(List<ComboItem> periodComboItems, String caption, DynamicObject period) {
        if(null==period) {
            return;
        }
        ComboItem item = new ComboItem();
        String periodId = period.getString("id");
        if(kd.bos.util.StringUtils.isEmpty(caption)) {
            item.setCaption(new LocaleString(period.getString("name")));
        }else {
            item.setCaption(new LocaleString(caption));
        }
        item.setValue(periodId);
        periodComboItems.add(item);
    }
}
