/*
 * Restricts a list plugin's rows to a fixed set of business, bill-type and creation conditions,
 * and drives its accounting-organization and cost-account filter columns. filterContainerInit
 * picks a default organization through getDefOrg, moves it to the top with moveTop, loads that
 * organization's cost accounts and fills both combo columns. filterContainerSearchClick writes the
 * chosen organization into the page cache and re-runs filterContainerInit with the saved args.
 * filterContainerBeforeF7Select limits cost-center pickers to the cached organization, so the page
 * cache keys are the shared state.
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

public class ForwardListPlugin extends AbstractListPlugin {
	/**
	 * Set by each non-lookup filterContainerInit so that a search click can rebuild the filter
	 * columns later.
	 */
	private FilterContainerInitArgs filterContainerInitArgs=null;
	
	/**
	 * Looks up the numbers of every bill type built on one of the four listed bill forms. The
	 * query runs again on each setFilter call, and no matches gives an empty "in" list.
	 */
	private static List<String> getBillTypeFilter(){
		QFilter billformidQF = new QFilter("billformid","in",new String[] {"im_productinbill","im_mdc_mftreturnbill","im_mdc_mftmanuinbill","im_mdc_omcmplinbill"});
		DynamicObjectCollection billtypes = QueryServiceHelper.query("bos_billtype", "number", new QFilter[] {billformidQF});
		List<String> billTypeList = new ArrayList<>(10);
		for (DynamicObject billtype : billtypes) {
			billTypeList.add(billtype.getString("number"));
		}
		return billTypeList;
	}
    @Override
    public void setFilter(SetFilterEvent e){
        super.setFilter(e);
        // These conditions are added to the event's own filter list, so they apply alongside any
        // filters the base class or the user supplied.
        List<QFilter> qFilters = e.getQFilters();
        qFilters.add(new QFilter("biztype", "=", "A"));
        qFilters.add(new QFilter("costaccount.enable", "=", "1"));
        qFilters.add(new QFilter("billtype.number", "in", getBillTypeFilter()));
        qFilters.add(new QFilter("difftype", "!=", "B"));
        qFilters.add(new QFilter("createtype", "=", "W"));
    }

	protected String getBillEntityId() {
		return (((IListView) this.getView()).getListModel().getDataEntityType().getName());
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		ListShowParameter listShowParameter = ((ListShowParameter) this.getView().getFormShowParameter());
		// In lookup mode the default columns are kept and the args are not stored.
		if(listShowParameter.isLookUp()) {
			return;
		}
		filterContainerInitArgs=args;
		// 核算组织列表
		List<ComboItem> acctOrgs = OrgHelper.getAccountOrg(getBillEntityId(), getView().getFormShowParameter().getAppId());
		// 默认核算组织
		String orgId = getDefOrg(acctOrgs);
		this.moveTop(acctOrgs, orgId);
		// 成本账簿列表
		List<ComboItem> costAccountItems = null;
		if (!CadEmptyUtils.isEmpty(orgId)) {
			// Cost accounts are loaded only for the default organization, and the first one
			// becomes the column default below.
			costAccountItems = StartCostHelper.getCostAccountItems(Long.valueOf(orgId), null,AppIdHelper.getCurAppNum(getView()));
		}
		for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();
			List<ComboItem> listcomitem =commonFilterColumn.getComboItems();
			switch (fieldName) {
			case "calorg.name":
				// Existing options are cleared first, so an empty organization list leaves the
				// column with no choices.
				listcomitem.clear();
				if(CadEmptyUtils.isEmpty(acctOrgs)) {
					continue;
				}
				commonFilterColumn.setComboItems(acctOrgs);
				commonFilterColumn.setDefaultValue(orgId);
				break;
			case "costaccount.name":
				listcomitem.clear();
				if(costAccountItems==null||costAccountItems.isEmpty()) {
					continue;
				}
				commonFilterColumn.setComboItems(costAccountItems);
				commonFilterColumn.setDefaultValue(costAccountItems.get(0).getValue());
				// The cached costaccountId always follows the first cost account of the current
				// default organization.
				getPageCache().put("costaccountId", costAccountItems.get(0).getValue());
				break;
			}
		}
		// Resets the cached cost-center multi-selection to an empty JSON list on every init.
		getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(new ArrayList<>()));
	}
	
	
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
	    // The prefix match covers every filter field whose name starts with costcenter.
	    if(fieldName.startsWith("costcenter")) {
	    	String  accountorgId= getPageCache().get("accountorgId");
	    	args.getQfilters().add(new QFilter("accountorg", "=", accountorgId).and(new QFilter("enable", "=", "1")));
	    }
	}

	/**
	 * A cached currOrg takes precedence over orgId, so the organization stored first stays in
	 * front. Matching entries swap with index 0, for example [A,B,C] with currOrg C becomes
	 * [C,B,A].
	 */
	private void moveTop(List<ComboItem> acctOrgs, String orgId) {
		String currOrg=StringUtils.isEmpty(getPageCache().get("currOrg"))?orgId:getPageCache().get("currOrg");
		if(CadEmptyUtils.isEmpty(acctOrgs)||CadEmptyUtils.isEmpty(currOrg)) {
			return;
		}
		for (int i=0;i< acctOrgs.size();i++) {
			if(currOrg.equals((acctOrgs.get(i).getValue()))) {
				ComboItem temp=acctOrgs.get(0);
				acctOrgs.set(0, acctOrgs.get(i));
				acctOrgs.set(i, temp);
			}
		}
		getPageCache().put("currOrg", currOrg);
	}

	/**
	 * A cached accountorgId wins. Otherwise the request organization is used if it passes
	 * checkOrgFunction for "10", else the first listed organization, or "0" when there are none.
	 * The result is cached.
	 */
	private String getDefOrg(List<ComboItem> acctOrgs) {
		String orgId = (String) getPageCache().get("accountorgId");
		if (CadEmptyUtils.isEmpty(orgId)) {
			Long currAcctOrg = RequestContext.get().getOrgId();
			boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(currAcctOrg, "10");
			if (isAccounting) {
				orgId = currAcctOrg.toString();
			} else {
				orgId = CadEmptyUtils.isEmpty(acctOrgs) ? "0":acctOrgs.get(0).getValue();
			}
			getPageCache().put("accountorgId", orgId);
		}
		return orgId;
	}
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
		List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
		// Only entries under "customfilter" are read. Other filter groups are ignored.
		if(customfilter==null||customfilter.isEmpty()) {
			return;
		}
		String  accountorgId="";
		for (int i = 0; i < customfilter.size(); i++) {
			Map<String, List<Object>> filter = customfilter.get(i);
			List<Object>  listFieldName=filter.get("FieldName");
			List<Object>  listValue=filter.get("Value");
			if(CadEmptyUtils.isEmpty(listValue)) {
				continue;
			}
			// FieldName and Value are paired by index within each entry.
			for (int j = 0; j < listFieldName.size(); j++) {
				String fieldName=(String) listFieldName.get(j);
				switch (fieldName) {
				case "calorg.id":
					accountorgId=(String) listValue.get(j);
					getPageCache().put("accountorgId", accountorgId);
					// Clearing these means the re-run init caches the new organization's first
					// cost account.
					getPageCache().put("costaccountId", "");
					getPageCache().put("costCenterId", "");
					filterContainerInit(filterContainerInitArgs);
					break;
				case "costaccount.id":
					String costaccountId=(String) listValue.get(j);
					getPageCache().put("costaccountId", costaccountId);
					break;
				default:
					break;
				}
			}
		}
	}
}
