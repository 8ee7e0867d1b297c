/*
 * Drives a list page's filter panel in which the chosen accounting org narrows the cost center and
 * manufacturing org choices, with the page cache holding the current org, cost center and
 * manufacturing org between events. Init fills each column's combo items and defaults and writes
 * the chosen values to the cache. A search click reads the submitted values back into the cache
 * and re-runs init when the org or manufacturing org changes. F7 lookups, the opened bill's
 * parameters and the helper QFilter builders all read the same cache keys, so their results depend
 * on the last init or search click.
 */
package kd.macc.sca.formplugin.base;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Subclasses supply the bill entity id and the combo builders inherited from BaseListPlugin. They
 * can override the cost center and manufacturing org item lists below.
 */
public abstract class BaseOrgAndCostCenterFilterList extends BaseListPlugin {

    /**
     * Each constant is both a page cache key and the prefix of a filter field name, so the filter
     * field "costcenter.id" is matched by "costcenter." and its value is cached under
     * "costcenter".
     */
    protected static final String COSTCENTER = "costcenter";

    protected static final String ACCTORG = "org";

    protected static final String MANUORG = "manuorg";

    /**
     * Set only by initClickEvent, which makes it true when the org column's first selected value
     * differs from the cached org. The next search click reads it to decide whether to drop the
     * dependent custom filters.
     */
    private volatile boolean orgClick = false;

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();

        // Only cost center lookups are narrowed here; other F7 fields get just what the superclass
        // adds.
        if (fieldName.startsWith(String.format("%s.", COSTCENTER))) {
            String orgId = this.getPageCache().get(ORG_FIELD);
            QFilter filter;
            // An empty org and "0" both mean no org is chosen; the search click stores "0" when
            // the submitted org value is empty.
            if (StringUtils.isEmpty(orgId) || "0".equals(orgId)) {
                //未选择核算组织，取用户有权限的所有核算组织
                Long currUserId = RequestContext.get().getCurrUserId();
                List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(currUserId).getHasPermOrgs();
                List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds,"10");
                filter = new QFilter("accountorg", "in", orgIds);
            } else {
                String manuOrgId = this.getPageCache().get(MANUORG);
                List<Long> manuOrgList = new ArrayList<>();
                if (!CadEmptyUtils.isEmpty(manuOrgId)){
                    // A cached manufacturing org must be numeric, or parseLong throws; with none
                    // cached, an empty list is passed.
                    manuOrgList.add(Long.parseLong(manuOrgId));
                }
                //已选择核算组织，取该组织下成本中心(需要传生产组织)
                filter =CostCenterHelper.getCostCenterByMultFactoryForList(Long.parseLong(orgId),manuOrgList,this.getView().getFormShowParameter().getAppId(),this.getBillEntityId());
            }
            // 除这两个实体外，成本中心限定 orgduty 为 4
            String entityId = this.getBillEntityId();
            // The duty condition is added after either branch, so it narrows both the
            // permission-wide filter and the helper's filter.
            if(!"sca_mfgfeeallocstdnew".equals(entityId) && !"sca_diycostdriver".equals(entityId)){
                filter.and("orgduty","=",4L);
            }
            // The filter is added to the event's list, so it combines with filters already there.
            args.getQfilters().add(filter);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Runs before the lookup check, so orgClick is refreshed on every init, lookup mode
        // included.
        initClickEvent(args);
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // Kept so that filterContainerSearchClick can re-run this method with the same arguments.
        this.filterContainerInitArgs = args;
        // In lookup mode no defaults are applied.
        if (listShowParameter.isLookUp()) {
            return;
        }

        for (final FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            // Read again for every column, so a value the org column wrote to the cache earlier in
            // this loop is seen by later columns. Column order therefore decides which org the
            // cost center and manufacturing org lists use.
            String orgId = this.getPageCache().get(ORG_FIELD);
            if(StringUtils.isEmpty(orgId)){
                // 如果是核算组织，则设置为当前组织
                long currentOrgId = RequestContext.getOrCreate().getOrgId();
                // The current org becomes the default only if it has this function and
                // checkPermission returns exactly 1 for this entity; otherwise orgId stays empty.
                boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId,"10");
                Long userId  = RequestContext.get().getCurrUserId();
                String appInnerId = AppMetadataCache.getAppInfo(AppIdHelper.getCurAppNumAndDefaultSca(this.getView())).getId();
                int hasPermissin = 	PermissionServiceHelper.checkPermission(userId, currentOrgId, appInnerId , this.getBillEntityId(), "47150e89000000ac");
                if(isaccount && hasPermissin==1){	//在核算组织中有权限，则，显示当前的核算组织
                    orgId= String.valueOf(currentOrgId);
                }
            }

            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            final String fieldName = commonFilterColumn.getFieldName();
            //处理单组织字段的默认值
            if (fieldName.startsWith(String.format("%s.", ORG_FIELD))) {
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                // The combo items are cleared before being rebuilt, so an empty org list leaves
                // the column with no items.
                listcomitem.clear();
                final List<ComboItem> acctOrgs = this.getORGComboItemList();
                if (!CollectionUtils.isEmpty(acctOrgs)) {
                    commonFilterColumn.setComboItems(acctOrgs);
                    final ComboItem item = acctOrgs.get(0);
                    // An org already in the cache or derived from the current org wins; the first
                    // combo item is only the fallback.
                    orgId = StringUtils.isEmpty(orgId)? item.getValue():orgId;
                }
                if(StringUtils.isNotEmpty(orgId)) {
                    commonFilterColumn.setDefaultValue(orgId);
                    this.getPageCache().put(ORG_FIELD, orgId);
                    // Dropping the cached cost center makes the cost center column and
                    // getCostCenterFilter derive it again for the new org.
                    this.getPageCache().remove(COSTCENTER);
                }
            }
            //成本中心
            if (fieldName.startsWith(String.format("%s.", COSTCENTER))) {
                final List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                listcomitem.clear();
                String manuOrgId = this.getPageCache().get(MANUORG);
                final List<ComboItem> comboItems = this.getCostCenterComboItemListByManuOrg(orgId, manuOrgId);
                if (!CollectionUtils.isEmpty(comboItems)) {
                    commonFilterColumn.setComboItems(comboItems);
                    final ComboItem item = comboItems.get(0);
                    // When ORG_FIELD equals "org", the default is empty, meaning no single cost
                    // center, and empty is cached. Otherwise, with items "101" and "102", the
                    // default and cached value are "101".
                    String defVal =  ACCTORG.equals(ORG_FIELD) ? "" : item.getValue();
                    commonFilterColumn.setDefaultValue(defVal);
                    this.getPageCache().put(COSTCENTER, defVal);
                }
            } //生产组织

            if (fieldName.startsWith(String.format("%s.", MANUORG))) {
                if (StringUtils.isEmpty(orgId)){
                    this.getView().showTipNotification(ResManager.loadKDString("当前用户没有有权限的核算组织权限", "BaseOrgAndCostCenterFilterList_0", "macc-sca-form", new Object[0]));
                    // This return ends the whole init, so columns after the manufacturing org
                    // column are not processed.
                    return;
                }

                final List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                listcomitem.clear();
                // orgId must be numeric here or Long.valueOf throws.
                final List<ComboItem> comboItems = this.getManuOrgComboItemsList(Long.valueOf(orgId));
                if (!CollectionUtils.isEmpty(comboItems)) {
                    commonFilterColumn.setComboItems(comboItems);
                    final ComboItem item = comboItems.get(0);
                    String defVal =  ACCTORG.equals(ORG_FIELD) ? "" : item.getValue();
                    commonFilterColumn.setDefaultValue(defVal);
                }
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);
        // When the org column's selection differed from the cached org at the last init, the cost
        // center, cost account and period conditions are removed from this search.
        if(orgClick) {
            ClickEventHelper.deleteCustomFilter(e, "costcenter.id");
            ClickEventHelper.deleteCustomFilter(e, "costaccount.id");
            ClickEventHelper.deleteCustomFilter(e, "period.id");
        }
        final Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if (customfilter == null) {
            return;
        }
        if (customfilter.isEmpty()) {
            return;
        }
        for (int i = 0; i < customfilter.size(); i++) {
            final Map<String, List<Object>> map = customfilter.get(i);
            final List<Object> names = map.get("FieldName");
            // Only the first FieldName entry is compared. Org and cost center entries with no
            // value are skipped without touching the cache; a manufacturing org with no value
            // clears it.
            if (String.format("%s.id", ORG_FIELD).equals(String.valueOf(names.get(0)))) {
                final List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                String orgId = String.valueOf(vals.get(0));
                // An empty submitted org is stored as "0", which the F7 handler treats as no org
                // chosen.
                this.getPageCache().put(ORG_FIELD, StringUtils.isEmpty(orgId) ? "0" : orgId);
                this.getPageCache().remove(COSTCENTER);
                // Re-running init rebuilds the combo lists and defaults for the new org, using the
                // args kept by the last init.
                filterContainerInit(this.filterContainerInitArgs);
            }
            if (String.format("%s.id", COSTCENTER).equals(String.valueOf(names.get(0)))) {
                final List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                this.getPageCache().put(COSTCENTER, String.valueOf(vals.get(0)));
            }

            if (String.format("%s.id", MANUORG).equals(String.valueOf(names.get(0)))) {
                final List<Object> vals = map.get("Value");
                // Unlike org and cost center, a missing or empty manufacturing org value removes
                // the cached one and still re-runs init.
                String manuOrgId = (vals == null || vals.isEmpty()) ? "" : String.valueOf(vals.get(0));
                if (StringUtils.isEmpty(manuOrgId)) {
                    this.getPageCache().remove(MANUORG);
                } else {
                    this.getPageCache().put(MANUORG, manuOrgId);
                }
                // Re-running init rebuilds the cost center list, which depends on the cached
                // manufacturing org.
                filterContainerInit(this.filterContainerInitArgs);
            }
        }

    }

    private void initClickEvent(FilterContainerInitArgs args){
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator<FilterColumn> filterColumnIterator = filterColumns.iterator();
        while (filterColumnIterator.hasNext()){
            FilterColumn filterColumn = filterColumnIterator.next();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // The helper reads the column's selected values. Only the first is compared, and an
            // empty or null selection compares as "".
            List selectValue = (List)ClickEventHelper.getSelectValue(commonFilterColumn.getClass(),commonFilterColumn);
            boolean selNotNull = selectValue!=null && selectValue.size()>0;
            Object defaultValue = "";
            if(selNotNull){
                defaultValue = selectValue.get(0);
            }
            if(fieldName.startsWith("org.")){
                String org = this.getPageCache().get(ORG_FIELD);
                // With no org cached, orgClick keeps whatever value it had before.
                if(org==null || "".equals(org)){
                    continue;
                }else {
                    // The comparison uses Object.equals against the cached string, so it matches
                    // only when the selected value is that same string.
                    if(defaultValue.equals(org)){
                        orgClick = false;
                    }else{
                        orgClick = true;
                    }
                }
            }
        }
    }

    /**
     * Passes the cached org, cost center and manufacturing org to the bill being opened as custom
     * parameters; any key not yet cached is passed as whatever the cache returns for it.
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter bsp = e.getParameter();
        String acctOrg =  this.getPageCache().get(ORG_FIELD); //核算组织
        String costCenter =  this.getPageCache().get(COSTCENTER); //成本中心

        String manuorg =  this.getPageCache().get(MANUORG); //生产组织
        bsp.setCustomParam(ORG_FIELD, acctOrg);
        bsp.setCustomParam(COSTCENTER, costCenter);
        bsp.setCustomParam(MANUORG, manuorg);
    }

    /**
     * Returns null when a cost center is cached or the org yields no cost centers, so callers must
     * handle null. With items "101" and "102", it returns costcenter in (101, 102, 0), so rows
     * with cost center 0 also match.
     */
    protected QFilter getCostCenterFilter() {
        QFilter qfCostCenter = null;
        String costCenterId = this.getPageCache().get(COSTCENTER);
        if (StringUtils.isEmpty(costCenterId)) {
            String orgId = this.getPageCache().get(ORG_FIELD);
            List<ComboItem> costCenterComboItems = this.getCostCenterComboItemListBy(orgId);
            if (!CollectionUtils.isEmpty(costCenterComboItems)) {
                List<Long> costCenterIds = costCenterComboItems.stream().map(s -> Long.parseLong(s.getValue())).collect(Collectors.toList());
                costCenterIds.add(0L);
                qfCostCenter = new QFilter("costcenter", "in", costCenterIds);
            }
        }
        return qfCostCenter;
    }

    /**
     * Returns null when a manufacturing org is cached, no org is cached, or the org does not use
     * multiple factories. Otherwise it restricts to the user's permitted production orgs plus 0.
     * With none permitted, it returns manuorg = 0, matching only rows without a manufacturing org.
     */
    protected QFilter getManuOrgQFilter(){
        QFilter manuOrgQf = null;
        String manuOrgId = this.getPageCache().get(MANUORG);
        if(StringUtils.isEmpty(manuOrgId)){
            String orgId = this.getPageCache().get(ORG_FIELD);
            if(!StringUtils.isEmpty(orgId)){
                Long orgIdL = Long.valueOf(orgId);
                if(OrgHelper.isOrgEnableMultiFactory(orgIdL)){
                    List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgIdL, this.getBillEntityId(),this.getView().getFormShowParameter().getAppId());
                    if(!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)){
                        userHasPermProOrgsByAccOrg.add(0L);
                        manuOrgQf = new QFilter("manuorg","in",userHasPermProOrgsByAccOrg);
                    }else {
                        //不给权限
                        manuOrgQf =  new QFilter("manuorg","=", 0L);
                    }
                }
            }
        }
        return manuOrgQf;
    }

    /**
     * Like getManuOrgQFilter, but the org list comes from getManuOrgComboItemsList, so subclass
     * overrides apply, and there is no multi-factory check. An empty list yields null instead of a
     * manuorg = 0 filter.
     */
    protected QFilter getManuorgFilter() {
        QFilter qfManuorg = null;
        String manuorgId = this.getPageCache().get(MANUORG);
        if (StringUtils.isEmpty(manuorgId)) {
            String orgId = this.getPageCache().get(ORG_FIELD);
            if (!CadEmptyUtils.isEmpty(orgId)) {
                List<ComboItem> manuorgIdComboItems = this.getManuOrgComboItemsList(Long.valueOf(orgId));
                if (!CollectionUtils.isEmpty(manuorgIdComboItems)) {
                    List<Long> manuorgIds = new ArrayList<>(16);
                    for (ComboItem combo : manuorgIdComboItems) {
                        manuorgIds.add(Long.valueOf(combo.getValue()));
                    }
                    manuorgIds.add(0L);
                    qfManuorg = new QFilter("manuorg", "in", manuorgIds);
                }
            }
        }
        return qfManuorg;
    }

    protected List<ComboItem> getCostCenterComboItemList(String orgId) {
        // Overridable hook; the default delegates to the inherited builder.
        return this.getCostCenterComboItemListBy(orgId);
    }

    protected List<ComboItem> getManuOrgComboItemsList(Long orgId) {
        // Supplies the manufacturing org column items and the ids used by getManuorgFilter,
        // filtered by this bill entity and the page's app id.
        return ImportServiceHelper.getPermProOrgsByAccOrg(orgId, this.getBillEntityId(),this.getView().getFormShowParameter().getAppId());
    }

}
