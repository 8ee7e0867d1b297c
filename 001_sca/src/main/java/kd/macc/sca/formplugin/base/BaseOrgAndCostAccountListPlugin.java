/*
 * Keeps a list's accounting-organization, cost-account, period and manufacturing-organization
 * filters consistent with each other through the page cache. filterContainerInit fills each combo
 * filter from the cached organization, or from the cached cost account for periods, and writes the
 * chosen defaults back to the cache. filterContainerSearchClick caches the user's choices and
 * reruns the init for the filters that depend on them. initClickEvent flags an organization switch
 * so that the search drops the stale cost account and period. The cached values then feed
 * getManuOrgQFilter and become custom parameters of bills opened from the list.
 */
package kd.macc.sca.formplugin.base;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public abstract class BaseOrgAndCostAccountListPlugin extends BaseListPlugin {

	/**
	 * When true, resetCostAccount leaves the cost-account default blank instead of choosing the
	 * first account.
	 */
	protected Boolean isCostAccountDef = Boolean.FALSE; // 成本账簿默认值是否置空

	protected static final String ACCTORG = "org";

	/**
	 * Set or cleared by initClickEvent by comparing the organization filter's selection with the
	 * first cached organization id; read by the next filterContainerSearchClick.
	 */
	private volatile boolean orgClick = false;

	/**
	 * Period options from the latest resetPeriod call; setPeriodValue checks the submitted period
	 * against them.
	 */
	private List<ComboItem> comboItems;

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// initClickEvent runs first because the reset that follows can rewrite the cached
		// organization it compares against.
		initClickEvent(args);
		this.filterContainerInit(args, null);
	}

	/**
	 * A non-empty initName limits this pass to columns whose field name contains it, so a
	 * cost-account change can refresh only the period or manuorg filter.
	 */
	private void filterContainerInit(FilterContainerInitArgs args, String initName) {
		super.filterContainerInit(args);
		ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
		// The args are saved before the lookup check, so later searches can rerun the init even
		// though lookup lists change no column.
		this.filterContainerInitArgs = args;
		if (listShowParameter.isLookUp()) {
			return;
		}
		Iterator iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();

		while (iterator.hasNext()) {
			FilterColumn filterColumn = (FilterColumn) iterator.next();

			// Read on every pass because resetOrg may cache a default organization that later
			// cost-account and manuorg columns in the same loop then use.
			List<Object> orgIdList = this.getOrgCache();

			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();
			if (StringUtils.isNotEmpty(initName) && !fieldName.contains(initName)) {
				continue;
			}
			if (fieldName.startsWith(String.format("%s.", ORG_FIELD))) {
				resetOrg(commonFilterColumn, orgIdList);
			}
			if (fieldName.startsWith("costaccount.")) {
				resetCostAccount(commonFilterColumn, orgIdList);
			}
			if (fieldName.startsWith("period.")) {
				// Period options depend on the cost account, which comes from the cache filled by
				// resetCostAccount or by a search.
				String costAccoutId = getPageCache().get("costaccount");
				resetPeriod(commonFilterColumn, costAccoutId);
			}

			if (fieldName.startsWith("manuorg.")) {
				resetManuorg(commonFilterColumn, orgIdList);
			}

		}

	}

	// 判断核算组织是否被切换
	private void initClickEvent(FilterContainerInitArgs args) {
		List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		for (Iterator iterator = filterColumns.iterator(); iterator.hasNext();) {
			FilterColumn filterColumn = (FilterColumn) iterator.next();
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();

			// The column's current selection, or an empty string when there is none, is compared
			// with the first cached organization id; a mismatch sets orgClick, a match clears it,
			// and an empty cache leaves it unchanged.
			List<?> selectValue = (List<?>) ClickEventHelper.getSelectValue(commonFilterColumn.getClass(),
					commonFilterColumn);
			boolean selNotNull = selectValue != null && selectValue.size() > 0;
			Object defaultValue = "";
			if (selNotNull) {
				defaultValue = selectValue.get(0);
			}

			if (fieldName.startsWith("org.")) {
				String org = getPageCache().get(ORG_FIELD);
				if (org != null && !"".equals(org)) {
					List<String> list = (List<String>) SerializationUtils.fromJsonString(org, List.class);
					String oldOrgId = list.get(0);
					if (!defaultValue.equals(oldOrgId)) {
						this.orgClick = true;
					} else {
						this.orgClick = false;
					}
				}
			}
		}
	}

	public void resetManuorg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
		List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
		// Old options are cleared first, so a missing organization or an empty permitted list
		// leaves the filter with no options.
		listcomitem.clear();
		if (CollectionUtils.isEmpty(orgIdList)) {
			return;
		}
		Long orgId = Long.valueOf(String.valueOf(orgIdList.get(0)));
		List<ComboItem> comboItems = ImportServiceHelper.getPermProOrgsByAccOrg(orgId, getBillEntityId(),
				getView().getFormShowParameter().getAppId());

		if (CollectionUtils.isEmpty(comboItems)) {
			return;
		}

		commonFilterColumn.setComboItems(comboItems);
		ComboItem item = comboItems.get(0);
		// For the "org" field the default stays blank, so no manufacturing organization is
		// preselected and getManuOrgQFilter applies the permission filter later; any other field
		// name preselects the first option.
		String defVal = "org".equals(ORG_FIELD) ? "" : item.getValue();
		commonFilterColumn.setDefaultValue(defVal);
		this.getPageCache().put("manuorg", defVal);
	}

	protected void resetOrg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
		List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
		listcomitem.clear();
		List<ComboItem> acctOrgs = getORGComboItemList();
		if (CadEmptyUtils.isEmpty(acctOrgs)) {
			// With no organization options, the filter default becomes "0" and the cache is left
			// untouched.
			commonFilterColumn.setDefaultValue("0");
			return;
		}
		String defOrgId = null;
		commonFilterColumn.setComboItems(acctOrgs);
		ComboItem item = acctOrgs.get(0);
		defOrgId = StringUtils.isEmpty(defOrgId) ? item.getValue() : defOrgId;
		// A cached selection wins over the options; only with nothing cached does the first option
		// become the default, e.g. options [101, 102] and an empty cache give [101].
		if (CadEmptyUtils.isEmpty(orgIdList)) {
			orgIdList = Collections.singletonList(defOrgId);
		}
		commonFilterColumn.setDefaultValues(orgIdList);
		// putOrgCache also drops the cached cost account, so the cost-account column handled later
		// picks a fresh default.
		putOrgCache(orgIdList);
	}

	protected void resetCostAccount(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
		List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
		listcomitem.clear();
		if (CollectionUtils.isEmpty(orgIdList)) {
			return;
		}
		List<ComboItem> comboItems = getCostAccountComboItemListBy(orgIdList);
		if (CollectionUtils.isEmpty(comboItems)) {
			commonFilterColumn.setDefaultValue("0");
			return;
		}
		commonFilterColumn.setComboItems(comboItems);
		ComboItem item = comboItems.get(0);

		String defVal = isCostAccountDef.booleanValue() ? "" : item.getValue();

		commonFilterColumn.setDefaultValue(defVal);
		this.getPageCache().put("costaccount", defVal);
	}

	protected void resetPeriod(CommonFilterColumn commonFilterColumn, String costAccoutId) {
		List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
		listcomitem.clear();
		// A missing cost account becomes 0L, and the period options are fetched for that value.
		Long costAccout = 0L;
		if (StringUtils.isNotEmpty(costAccoutId)) {
			costAccout = Long.parseLong(costAccoutId);
		}
		this.comboItems = getPeriodComboItemsByLast(costAccout);

		if (CollectionUtils.isEmpty(this.comboItems)) {
			commonFilterColumn.setDefaultValue("");
			return;
		}
		commonFilterColumn.setComboItems(this.comboItems);
		commonFilterColumn.setDefaultValue(this.comboItems.get(0).getValue());
		this.getPageCache().put("period", this.comboItems.get(0).getValue());

	}

	/**
	 * 常规查询时触发
	 */
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
		super.filterContainerSearchClick(e);
		// On an organization switch, the cost-account and period filters left over from the old
		// organization are removed from the search before it is read.
		if (this.orgClick) {
			// 如果是组织切换，则需要清除自动赋值的账簿和期间
			kd.macc.cad.common.helper.ClickEventHelper.deleteCustomFilter(e, "costaccount.id");
			kd.macc.cad.common.helper.ClickEventHelper.deleteCustomFilter(e, "period.id");
		}
		// 获得自定义设置值，不为空，则点击过查询按钮
		Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
		List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
		if (customfilter == null || customfilter.isEmpty()) {
			return;
		}
		// Stays an empty map unless a non-empty period.id entry is found; setPeriodValue then
		// edits that entry's Value list in place.
		Map<String, List<Object>> nowPeriodMap = Maps.newHashMapWithExpectedSize(16);
		for (int i = 0; i < customfilter.size(); i++) {
			Map<String, List<Object>> map = customfilter.get(i);
			List<Object> names = map.get("FieldName");

			// There are three cases by field name: manuorg.id and period.id are only cached;
			// costaccount.id caches the account and rebuilds the period and manuorg filters; the
			// organization field caches the list and reruns the whole init.
			if (!String.format("%s.id", ORG_FIELD).equals(String.valueOf(names.get(0)))) {
				if (!"costaccount.id".equals(String.valueOf(names.get(0)))) {
					if ("manuorg.id".equals(String.valueOf(names.get(0)))) {
						List<Object> vals = map.get("Value");
						if (vals == null || vals.isEmpty()) {
							this.getPageCache().put("manuorg", "");
							continue;
						}
						this.getPageCache().put("manuorg", String.valueOf(vals.get(0)));
					}
					if ("period.id".equals(String.valueOf(names.get(0)))) {
						List<Object> vals = map.get("Value");
						if (vals != null && !vals.isEmpty()) {
							nowPeriodMap = map;
							String val = String.valueOf(vals.get(0));
							this.getPageCache().put("period", val);
						}
					}
					continue;
				}
				List<Object> vals = map.get("Value");
				if (vals == null || vals.isEmpty()) {
					continue;
				}
				String val = String.valueOf(vals.get(0));
				this.getPageCache().put("costaccount", val);
				// Both filters depend on the cost account, so only the period and manuorg columns
				// are rebuilt for the new account.
				this.filterContainerInit(this.filterContainerInitArgs, "period");
				this.filterContainerInit(this.filterContainerInitArgs, "manuorg");
				continue;
			}
			List<Object> vals = map.get("Value");
			if (CadEmptyUtils.isEmpty(vals)) {
				continue;
			}
			// Because putOrgCache clears the cached cost account, the full rerun picks a new
			// default account for the new organization.
			this.putOrgCache(vals);
			this.filterContainerInit(this.filterContainerInitArgs);
		}
		// Runs after the loop so that the check uses the period options rebuilt during it.
		setPeriodValue(nowPeriodMap);

	}

	/**
	 * Worked case: with options [p1, p2], a submitted p3 is replaced by p1 and cached, and a
	 * submitted "" clears the cache; with no options the submitted value becomes "". A submitted
	 * value that is already an option is left alone.
	 */
	private void setPeriodValue(Map<String, List<Object>> nowPeriodMap) {
		if (CadEmptyUtils.isEmpty(nowPeriodMap)) {
			return;
		}
		if (CadEmptyUtils.isEmpty(this.comboItems)) {
			List<Object> value = nowPeriodMap.get("Value");
			if (!CadEmptyUtils.isEmpty(value)) {
				value.clear();
				value.add("");
				this.getPageCache().put("period", "");
			}
			return;
		}
		List<Object> values = nowPeriodMap.get("Value");
		if (!CadEmptyUtils.isEmpty(values)) {
			Set<String> collect = this.comboItems.stream().map(ComboItem::getValue).collect(Collectors.toSet());
			if ("".equals(values.get(0))) {
				this.getView().getPageCache().put("period", "");
				return;
			}
			if (!collect.contains(values.get(0))) {
				values.clear();
				values.add(this.comboItems.get(0).getValue());
				this.getView().getPageCache().put("period", this.comboItems.get(0).getValue());
				return;
			}
		}
	}

	/**
	 * Returns null when a manufacturing organization is chosen, when no organization is cached, or
	 * when the organization is not multi-factory.
	 */
	protected QFilter getManuOrgQFilter() {
		QFilter manuOrgQf = null;
		String manuOrgId = getPageCache().get("manuorg");

		List<Object> orgIdList = getOrgCache();
		if (!StringUtils.isEmpty(manuOrgId) || CadEmptyUtils.isEmpty(orgIdList)) {
			// 已选生产组织或无核算组织时，返回为空
		} else {// 没选：多工厂核算组织按有权限的生产组织过滤
			Long orgIdL = Long.valueOf(String.valueOf(orgIdList.get(0)));
			boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgIdL);
			if (orgEnableMultiFactory) {
				List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgIdL,
						getBillEntityId());
				if (!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)) {
					// 0L joins the permitted ids so that rows whose manuorg is 0 are still shown,
					// e.g. permitted [5, 7] gives manuorg in [5, 7, 0].
					userHasPermProOrgsByAccOrg.add(0L);
					manuOrgQf = new QFilter("manuorg", "in", userHasPermProOrgsByAccOrg);
				} else {
					// 不允许看全部成本对象
					manuOrgQf = new QFilter("manuorg", "=", 0L);
				}
			}
		}
		return manuOrgQf;
	}

	/**
	 * Stores the organization list as JSON under ORG_FIELD and drops the cached cost account, so
	 * the next cost-account reset chooses again for this organization.
	 */
	protected void putOrgCache(List<Object> vals) {
		getPageCache().put(ORG_FIELD, SerializationUtils.toJsonString(vals));
		getPageCache().remove("costaccount");
	}

	/**
	 * Returns null when nothing is cached; callers test for emptiness before reading the first id.
	 */
	protected List<Object> getOrgCache() {
		String orgId = getPageCache().get(ORG_FIELD);
		if (StringUtils.isNotEmpty(orgId)) {
			return (List<Object>) SerializationUtils.fromJsonString(orgId, List.class);
		} else {
			return null;
		}

	}

	/**
	 * The cached organization JSON is passed unchanged under ORG_FIELD, and its first element also
	 * as "orgId"; the cost account and manuorg go through as the cached strings, which may be
	 * null.
	 */
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		BillShowParameter bsp = e.getParameter();
		String acctOrg = getPageCache().get(ORG_FIELD);
		String costCenter = getPageCache().get("costaccount");
		String manuorg = getPageCache().get("manuorg");
		bsp.setCustomParam(ORG_FIELD, acctOrg);
		if (!StringUtils.isEmpty(acctOrg)) {
			List<Object> orgList = (List<Object>) SerializationUtils.fromJsonString(acctOrg, List.class);
			if (orgList != null && !orgList.isEmpty()) {
				bsp.setCustomParam("orgId", orgList.get(0));
			}
		}
		bsp.setCustomParam("costaccount", costCenter);
		bsp.setCustomParam("manuorg", manuorg);
	}

}
