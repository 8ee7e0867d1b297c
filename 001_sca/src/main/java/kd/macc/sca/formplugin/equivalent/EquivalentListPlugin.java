/*
 * Builds the filter options and operation checks for a list whose rows are scoped by an accounting
 * org held in the page cache under "org". When the filter panel initialises, the manuorg filter's
 * choices become the production orgs the user may access under the first cached org. The cost
 * account choices come from initialised, enabled entries of "sca_startstdcost" records for the
 * "sca" app. Search clicks write the chosen manuorg and cost account into the page cache, and a
 * manuorg choice rebuilds that filter's options through the saved init args. New actions are
 * blocked when no org is cached or the user lacks the new permission.
 */
package kd.macc.sca.formplugin.equivalent;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.PermitItemEnum;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

public class EquivalentListPlugin extends BaseOrgAndCostAccountListPlugin {
    /**
     * Kept so filterContainerSearchClick can run filterContainerInit again with the same args; it
     * is null until the filter container has been initialised once.
     */
    private FilterContainerInitArgs filterContainerInitArgs = null;
    private static final Log logger = LogFactory.getLog(EquivalentListPlugin.class);

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();

        this.filterContainerInitArgs = args;
        Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            String fieldName = filterColumn.getFieldName();

            // The prefix test matches any manuorg sub-field column, such as "manuorg.id".
            if (fieldName.startsWith("manuorg.")) {
                // The cached "org" value is a JSON array of id strings, and only its first entry
                // is used, e.g. ["101","102"] gives "101".
                String useOrg = this.getPageCache().get("org");
                if (useOrg != null) {
                    List<String> orgList = JSON.parseArray(useOrg, String.class);
                    useOrg = orgList.get(0);
                }
                // reload the manufacturing org options only on first init or after a search requested it
                String filterFlag = this.getPageCache().get("filterFlag");
                // The flag is empty before the first reload and "yes" after a manuorg search, and
                // the reload sets it to "no", so later inits keep the options already built.
                if (StringUtils.isNotEmpty(useOrg) && ("yes".equals(filterFlag)|| !StringUtils.isNotEmpty(filterFlag))) {
                    // The org string must be numeric, or parseLong throws NumberFormatException
                    // before any options are built.
                    List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(Long.parseLong(useOrg)), this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                    List<ComboItem> comboItems = new ArrayList<>();
                    // When the user has no permitted production orgs, the column gets an empty
                    // option list and a blank default, so no earlier org stays selectable.
                    if (!CollectionUtils.isEmpty(manuOrg)) {
                        logger.info("生产组织 "+manuOrg);
                        // Each loaded org becomes one option, with its name as caption and its
                        // primary key, as a string, as value.
                        DynamicObject[] loadData = BusinessDataServiceHelper.load("bos_org", "name", new QFilter[]{new QFilter("id", QCP.in, manuOrg)});
                        for (int i = 0; i < loadData.length; i++) {
                            ComboItem comboItem = new ComboItem();
                            comboItem.setCaption(new LocaleString(loadData[i].getString("name")));
                            comboItem.setValue(String.valueOf(loadData[i].getPkValue()));
                            comboItems.add(comboItem);
                        }
                        ((CommonFilterColumn) filterColumn).setComboItems(comboItems);
                    } else {
                        ((CommonFilterColumn) filterColumn).setComboItems(comboItems);
                        ((CommonFilterColumn) filterColumn).setDefaultValue("");
                    }
                    this.getPageCache().put("filterFlag","no");
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<Object> orgCache = this.getOrgCache();
        // With no cached org, an org = 0 condition is added, so the list only shows rows whose org
        // id is 0 rather than rows of every org.
        if (CadEmptyUtils.isEmpty(orgCache)) {
            List<QFilter> qFilters = e.getQFilters();
            qFilters.add(new QFilter("org", "=", Long.valueOf(0)));
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        // Each customfilter entry holds parallel "FieldName" and "Value" lists, and index j pairs
        // a field with its value.
        if (filterValues.containsKey("customfilter")) {
            List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
            if (customfilter == null || customfilter.isEmpty()) {
                return;
            }
            for (int i = 0; i < customfilter.size(); i++) {

                Map<String, List<Object>> filter = customfilter.get(i);
                List<Object> listValue = filter.get("Value");
                List<Object> listFieldName = filter.get("FieldName");

                for (int j = 0; j < listFieldName.size(); j++) {
                    String fieldName = (String) listFieldName.get(j);
                    switch (fieldName) {

                        // The chosen production org is stored, the flag is set to "yes", and init
                        // runs again, so the manuorg options are rebuilt on this search.
                        case "manuorg.id": {
                            this.getPageCache().put("manuorgMine", (String) listValue.get(j));
                            this.getPageCache().put("filterFlag","yes");
                            this.filterContainerInit(this.filterContainerInitArgs);
                            break;
                        }
                        // Only the chosen cost account is recorded here; its filter options are
                        // not rebuilt.
                        case "costaccount.id": {
                            this.getPageCache().put("costaccountMine", (String) listValue.get(j));
                            break;
                        }
                    }
                }


            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registering "tblnew" makes its clicks reach beforeItemClick.
        this.addClickListeners(new String[]{"tblnew"});
    }

    @Override
    protected void resetCostAccount(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        // The current options are cleared in place first, so when no accounts are found the column
        // is left with an empty list rather than stale accounts.
        listcomitem.clear();
        List<ComboItem> comboItems = this.getCostAccountComboItemListBy(orgIdList);
        if (CollectionUtils.isEmpty(comboItems)) {
            return;
        }
        commonFilterColumn.setComboItems(comboItems);
    }

    @Override
    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId) {
        // Returns null, not an empty list, for empty input or no matches, and resetCostAccount
        // treats both the same way.
        if (CadEmptyUtils.isEmpty(orgId)) {
            return null;
        }
        List<Long> orgIdList = new ArrayList<>(orgId.size());
        for (Object obj : orgId) {
            // Ids go through toString and parseLong, so both Long and String ids in the list work.
            orgIdList.add(Long.valueOf(Long.parseLong(obj.toString())));
        }
        QFilter filter = new QFilter("org", QCP.in, orgIdList);
        QFilter isStartStdCostFilter = new QFilter("entryentity.isenabled", QCP.equals, Boolean.TRUE);
        QFilter isinitFilter = new QFilter("entryentity.isinit", QCP.equals, true);
        QFilter enableFilter = new QFilter("entryentity.costaccount.enable", QCP.equals,true);
        QFilter appNum = new QFilter("appnum", QCP.equals,"sca");
        // All five conditions are ANDed, and one row comes back per matching entry, so the same
        // cost account can appear in several rows.
        DynamicObjectCollection ccs = QueryServiceHelper.query(
                "sca_startstdcost",
                "entryentity.costaccount.id id,entryentity.costaccount.name name",
                new QFilter[]{filter, isStartStdCostFilter,appNum,isinitFilter,enableFilter});
        if(CollectionUtils.isEmpty(ccs)) {
            return null;
        }
        List<ComboItem> acctItems = new ArrayList<>();
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));
            // An item already in the list, as judged by ComboItem equality, is skipped.
            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });
        return acctItems;

    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemkey = evt.getItemKey();

        if ("tblnew".equals(itemkey)) {
            // ORG_FIELD comes from the base class, and an empty cache entry for it shows an error
            // and cancels the click.
            if(StringUtils.isEmpty(getPageCache().get(ORG_FIELD))) {
                this.getView().showErrorNotification(ResManager.loadKDString("核算组织为空不能执行新增操作", "EquivalentListPlugin_0", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {

        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // Only a copy operation leaves "copy" in the page cache, and every other operation resets
        // the key to null before the switch.
        if ("copy".equals(operateKey)) {
            this.getView().getPageCache().put("copy", "copy");
        } else
            this.getView().getPageCache().put("copy", null);
        switch (operateKey) {
            case "new": {
                // When no org is cached, no permission check is made and the new operation goes
                // ahead.
                String useOrg = this.getPageCache().get("org");
                if (useOrg != null) {
                    List<String> orgList = JSON.parseArray(useOrg, String.class);
                    useOrg = orgList.get(0);
                    Long orgId = Long.parseLong(useOrg);
                    // Checks the new permission item of "sca_equivalent" in app "sca" for the
                    // first cached org, and a false result shows a tip and cancels the operation.
                    boolean flag = PermissionHelper.checkPermission("sca", orgId, "sca_equivalent", PermitItemEnum.ITEM_NEW.getKey());
                    if (!flag) {
                        this.getView().showTipNotification(ResManager.loadKDString("您没有“约当系数处理”的“新增”操作的功能权限。", "EquivalentListPlugin_1", "macc-sca-form", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                }
            }
        }
    }
}
