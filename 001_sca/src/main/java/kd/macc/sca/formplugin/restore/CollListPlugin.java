/*
 * Filters a list to rows with biztype "B", an enabled cost account, difftype other than "B" and
 * one of a fixed set of bill types. It also fills the org and cost account combo filters.
 * filterContainerInit picks a default org through getDefOrg, moves the last-used org to the top
 * and loads that org's cost accounts as the second combo. When a search changes the org,
 * filterContainerSearchClick clears the cached cost account and cost center and reruns
 * filterContainerInit with the stored args, so the cost-account combo follows the new org. The
 * page cache keys accountorgId, currOrg and costaccountId carry this state between calls and also
 * drive the cost-center F7 filter.
 */
package kd.macc.sca.formplugin.restore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;

public class CollListPlugin extends AbstractListPlugin {

    /**
     * Holds the args from the last non-lookup filterContainerInit call, so a search click can
     * rebuild the combos; it stays null for lookup lists.
     */
    private FilterContainerInitArgs filterContainerInitArgs=null;

    /**
     * Bill type numbers matched by setFilter's "in" filter; only list rows of these bill types are
     * shown.
     */
    private static final String[] BILLSTS =
            {"im_MaterialReqOutBill_STD_BT_S","im_mdc_mftfeedorder_BT_R","im_mdc_mftreturnorder_BT_S_R","im_mdc_mftproorder_BT_S",
                    "im_mdc_omreturnbill_BT_S","im_mdc_omoutbill_BT_S","im_mdc_omfeedbill_BT_S"};

    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        List<QFilter> qFilters = e.getQFilters();

        qFilters.add(new QFilter("biztype", "=", "B"));
        // 成本账簿已启用
        qFilters.add(new QFilter("costaccount.enable", "=", "1"));
        qFilters.add(new QFilter("difftype", "!=", "B"));
        // 只取指定的单据类型
        qFilters.add(new QFilter("billtype.number", "in", BILLSTS));
    }

    public String getName(String number) {
        // Returns the name of the first bos_billtype with the given number, or an empty string
        // when none matches.
        DynamicObjectCollection query = QueryServiceHelper.query("bos_billtype","name", new QFilter("number", "=", number).toArray());
        if(query.size()!=0){
            return query.get(0).getString("name");
        }
        return  "";
    }
    protected String getBillEntityId() {
        // The list model's entity name is what OrgHelper uses to find the accounting orgs that are
        // offered.
        return ((IListView)this.getView()).getListModel().getDataEntityType().getName();
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // Lookup lists keep their default filters and never store the args.
        if (listShowParameter.isLookUp()) {
            return;
        }

        filterContainerInitArgs=args;
        // 获取成本账簿的核算组织
        List<ComboItem> acctOrgs = OrgHelper.getAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());

        // 获取默认组织
        String orgId = this.getDefOrg(acctOrgs);

        // 上次查询的组织放前面
        this.moveTop(acctOrgs, orgId);

        // 获取成本账簿
        List<ComboItem> costAccountItems = null;
        // No cost accounts are loaded when orgId is empty; a fallback of "0" from getDefOrg is not
        // empty, so that id is still queried.
        if(!CadEmptyUtils.isEmpty(orgId)) {
            costAccountItems = StartCostHelper.getCostAccountItems(Long.valueOf(orgId),null, AppIdHelper.getCurAppNum(this.getView()));
        }
        for(FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();

            switch(fieldName) {
                case "calorg.name":
                    // Existing options are cleared before any new list is set, so an empty org
                    // list leaves the combo with no options and no default.
                    listcomitem.clear();
                    if (!CadEmptyUtils.isEmpty(acctOrgs)) {
                        commonFilterColumn.setComboItems(acctOrgs);
                        commonFilterColumn.setDefaultValue(orgId);
                    }
                    break;
                case "costaccount.name":
                    listcomitem.clear();
                    if (costAccountItems != null && !costAccountItems.isEmpty()) {
                        commonFilterColumn.setComboItems(costAccountItems);
                        // The first cost account becomes the default and is cached as
                        // costaccountId for later searches.
                        commonFilterColumn.setDefaultValue((String)costAccountItems.get(0).getValue());
                        this.getPageCache().put("costaccountId", (String)costAccountItems.get(0).getValue());
                    }

                default:
            }
        }
        // The cached cost-center multiselect is reset to an empty JSON array on each init,
        // including reruns from a search click.
        this.getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(new ArrayList(10)));
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if(fieldName.startsWith("costcenter")){
            // Cost-center F7 choices are limited to enabled centers of the org cached by getDefOrg
            // or by the last org search.
            String accountorgId = this.getPageCache().get("accountorgId");
            args.getQfilters().add(new QFilter("accountorg", "=", accountorgId).and(new QFilter("enable", "=", "1")));
        }
    }

    private void moveTop(List<ComboItem> acctOrgs, String orgId) {
        // A cached currOrg wins over the default org, and it is stored again at the end, so the
        // first chosen org keeps its place across reruns.
        String currOrg = StringUtils.isEmpty(this.getPageCache().get("currOrg"))?orgId:this.getPageCache().get("currOrg");
        if (CadEmptyUtils.isEmpty(acctOrgs) || CadEmptyUtils.isEmpty(currOrg)) {
            return;
        }

        // Each matching item is swapped into index 0. For example, [A, B, C] with currOrg C
        // becomes [C, B, A]; a second match would be swapped in again.
        for(int i = 0; i < acctOrgs.size(); ++i) {
            if (currOrg.equals(((ComboItem)acctOrgs.get(i)).getValue())) {
                ComboItem temp = (ComboItem)acctOrgs.get(0);
                acctOrgs.set(0, (ComboItem)acctOrgs.get(i));
                acctOrgs.set(i, temp);
            }
        }
        this.getPageCache().put("currOrg", currOrg);
    }

    private String getDefOrg(List<ComboItem> acctOrgs) {
        // A cached org wins, so a later search's choice survives the rerun of filterContainerInit.
        String orgId = (String)this.getPageCache().get("accountorgId");
        if (CadEmptyUtils.isEmpty(orgId)) {
            Long currAcctOrg = RequestContext.get().getOrgId();
            // The request's current org is used only if checkOrgFunction(org, "10") is true;
            // otherwise the first combo value is used, or "0" when there is none, and the choice
            // is cached.
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(currAcctOrg, "10");
            if (isAccounting) {
                orgId = currAcctOrg.toString();
            } else {
                orgId = CadEmptyUtils.isEmpty(acctOrgs) ? "0" : acctOrgs.get(0).getValue();
            }
            this.getPageCache().put("accountorgId", orgId);
        }
        return orgId;
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = (List)filterValues.get("customfilter");
        if (customfilter != null && !customfilter.isEmpty()) {
            String accountorgId = "";

            for(int i = 0; i < customfilter.size(); ++i) {
                Map<String, List<Object>> filter = (Map)customfilter.get(i);
                List<Object> listFieldName = (List)filter.get("FieldName");
                List<Object> listValue = (List)filter.get("Value");
                // Filters with no value are skipped; FieldName and Value lists are read by the
                // same index j.
                if (!CadEmptyUtils.isEmpty(listValue)) {
                    for(int j = 0; j < listFieldName.size(); ++j) {
                        String fieldName = (String)listFieldName.get(j);
                        switch(fieldName) {
                            case "calorg.id":
                                // Changing the org clears the cached cost account and cost center,
                                // then rebuilds the combos so the cost-account list belongs to the
                                // new org.
                                accountorgId = (String)listValue.get(j);
                                this.getPageCache().put("accountorgId", accountorgId);
                                this.getPageCache().put("costaccountId","");
                                this.getPageCache().put("costCenterId", "");
                                this.filterContainerInit(filterContainerInitArgs);
                                break;
                            case "costaccount.id":
                                String costaccountId = (String)listValue.get(j);
                                // The chosen cost account is cached; the case then falls through
                                // to the empty default.
                                this.getPageCache().put("costaccountId", costaccountId);
                            default:
                        }
                    }
                }
            }

        }
    }
}
