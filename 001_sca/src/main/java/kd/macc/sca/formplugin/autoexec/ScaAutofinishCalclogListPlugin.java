/*
 * List plugin for the auto-finish calculation log. filterContainerInit fills the filter panel's
 * cost account combo with the cost accounts of one accounting org. It takes that org from the page
 * cache; if none is cached, it uses the current org when it passes the org function check, else
 * the first org offered, and caches the choice. filterContainerSearchClick caches a newly chosen
 * org.id and re-runs init with the args kept from the last init, so init must have run first.
 * After a successful "recalculate" operation, doOperation checks the selected logs and stops at
 * the first failing one with a tip.
 */
package kd.macc.sca.formplugin.autoexec;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 自动完工定时重新执行
 *
 */
@Deprecated
public class ScaAutofinishCalclogListPlugin extends AbstractListPlugin {
	private static final String TOOLBARAP = "toolbarap";
	private static final String BAR_RECALCULATE = "bar_recalculate";
	private static final String OP_RECALCULATE = "recalculate";
	private static final String SCA_AUTOFINISH_CALCLOG = "sca_autofinish_calclog";

	/**
	 * Saved in filterContainerInit and reused by filterContainerSearchClick to refresh the cost
	 * account column. It holds null until init has run once.
	 */
	private FilterContainerInitArgs filterContainerInitArgs = null;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(TOOLBARAP);
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
		List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
		if (customfilter == null || customfilter.isEmpty()) {
			return;
		}
		String accountorgId = "";
		// Entries with an empty Value list are skipped. The first org.id field found wins: it
		// caches the org, resets the cached cost account and reloads the combo.
		for (int i = 0; i < customfilter.size(); i++) {
			Map<String, List<Object>> filter = customfilter.get(i);
			List<Object> listFieldName = filter.get("FieldName");
			List<Object> listValue = filter.get("Value");
			if (CadEmptyUtils.isEmpty(listValue)) {
				continue;
			}
			for (int j = 0; j < listFieldName.size(); j++) {
				String fieldName = (String) listFieldName.get(j);
				if ("org.id".equals(fieldName)) {
					// Field names and values are parallel lists, so the value sits at the same
					// index j as its field name.
					accountorgId = (String) listValue.get(j);
					getPageCache().put("accountorgId", accountorgId);
					getPageCache().put("costaccountId", "");
					filterContainerInit(filterContainerInitArgs);
					return;
				}
			}
		}
	}

	/**
	 * 获取实体的标识
	 *
	 * @return
	 */
	protected String getBillEntityId() {
		return getView().getModel().getDataEntityType().getName();
	}

	

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// 会计主体
		List<ComboItem> acctOrgs = OrgHelper.getAccountOrg(this.getBillEntityId(),
				getView().getFormShowParameter().getAppId());
		filterContainerInitArgs = args;
		String orgId = getPageCache().get("accountorgId");// 当前界面的会计主体
		if (StringUtils.isBlank(orgId)) {
			Long currAcctOrg = RequestContext.get().getOrgId();// 当前组织
			boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(currAcctOrg, "10");// 判断当前组织是成本组织
			if (isAccounting) {
				orgId = currAcctOrg + "";
			} else {
				// The first org returned by OrgHelper for this entity and app is used when the
				// current org fails the check.
				ComboItem comboItem = acctOrgs.get(0);// 第一个组织
				orgId = comboItem.getValue();
			}
			getPageCache().put("accountorgId", orgId);
		}

		// The cached org id must parse as a Long. The cost accounts are those of this org for the
		// current app.
		List<ComboItem> costaccountItems = StartCostHelper.getCostAccountItems(Long.valueOf(orgId),
				AppIdHelper.getCurAppNum(getView()));// 当前界面会计主体Id下加载出成本账簿

		// 过滤列中的成本账簿
		List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
		for (FilterColumn filterColumn : filterColumnList) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();
			List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
			// Only the cost account column has its options replaced; all other filter columns are
			// left unchanged.
			if ("costaccount.name".equals(fieldName)) {
				listcomitem.clear();

				commonFilterColumn.setComboItems(costaccountItems);
			}
		}
	}

	/**
	 * 工具栏按钮点击事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// Clicking the recalculate button does nothing here; the checks run in afterDoOperation
		// once the "recalculate" operation succeeds.
		if (BAR_RECALCULATE.equals(itemKey)) {
			return;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Failed operations, or a missing result, skip the checks entirely.
		if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
			switch (e.getOperateKey()) {
				case OP_RECALCULATE:
					doOperation();
					break;
				default:
					break;
			}
		}
	}

	private void doOperation() {
		IListView listview = (IListView) getView();
		ListSelectedRowCollection selectedRow = listview.getSelectedRows();
		if (selectedRow.size() == 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择要重新执行的日志记录", "ScaAutofinishCalclogListPlugin_0", "macc-sca-form"));
			return;
		}

		List<Long> ids = new ArrayList<>();
		for (ListSelectedRow row : selectedRow) {
			// One row with a status other than "A" aborts the whole selection before any log is
			// loaded.
			if ("A".equals(row.getBillStatus())) {
				ids.add((Long)row.getPrimaryKeyValue());// 状态为失败的可执行重新执行
			} else {
				getView().showTipNotification(ResManager.loadKDString("选择的日志行中存在日志类型非“失败”的数据", "ScaAutofinishCalclogListPlugin_1", "macc-sca-form"));
				return;
			}
		}

		// The full log records are loaded so that their org, cost object, cost account and period
		// can be read.
		DynamicObject[] calLogObjs = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(SCA_AUTOFINISH_CALCLOG));

		for (DynamicObject calLogObj : calLogObjs) {
			Long orgId = (Long) calLogObj.getDynamicObject("org").getPkValue();
			DynamicObject costObject = calLogObj.getDynamicObject("costobject");
			Long costobjectId = (Long) costObject.getPkValue();
			Long costaccountId = (Long) calLogObj.getDynamicObject("costaccount").getPkValue();
			DynamicObject period = calLogObj.getDynamicObject("period");
			Long periodId = (Long) period.getPkValue();

			// 日志的期间须为当前期间
			if (!periodId.equals(getCurrentPeriod(orgId, costaccountId))) {
				getView().showTipNotification(String.format(ResManager.loadKDString("计算对应的成本核算对象-%s对应的期间已不是当前期间", "ScaAutofinishCalclogListPlugin_2", "macc-sca-form"), costObject.get("billno")));
				return;
			}

			// 已结算且无变更记录时,则不可重新执行
			if (isSettlement(costobjectId, costaccountId)&&(!isHasChangeRecord(orgId, costaccountId, costobjectId, periodId))) {
				getView().showTipNotification(String.format(ResManager.loadKDString("计算对应的成本核算对象-%s,已结算且没有变更记录", "ScaAutofinishCalclogListPlugin_3", "macc-sca-form"), costObject.get("billno")));
				return;
			}
		}
	}


	/**
	 * 去变更记录表中查询非结算状态、创建时间在本期内的记录
	 **/
	private boolean isHasChangeRecord(Long orgId, Long accountId, Long costObjectId, Long periodId) {
		// The period's begin and end dates are read to bound the change record search.
		QFilter periodQF = new QFilter("id", QCP.equals, periodId);
		DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "begindate, enddate",
				 new QFilter[] { periodQF });

		// An unknown period id counts as having no change record.
		if(periods.isEmpty()) {
			return false;
		}
		DynamicObject period = (DynamicObject)periods.get(0);
		List<QFilter> filters = new ArrayList<>(10);
		filters.add(new QFilter("org", QCP.equals, orgId));
		filters.add(new QFilter("costaccount", QCP.equals, accountId));
		filters.add(new QFilter("costobject", QCP.equals, costObjectId));
		// Records in status "B" are excluded. Both date bounds are inclusive, so a record created
		// on the period's end date still counts.
		filters.add(new QFilter("bizstatus",QCP.not_equals, "B"));
		filters.add(new QFilter("createtime", QCP.large_equals, period.getDate("begindate")));
		filters.add(new QFilter("createtime", QCP.less_equals, period.getDate("enddate")));
		if(QueryServiceHelper.exists("sca_costchangerecord",  filters.toArray(new QFilter[0]))) {
			return true;
		}
		return false;
	}

	private Long getCurrentPeriod(Long orgId, Long costaccountId){
		QFilter orgQF = new QFilter("org", QCP.equals, orgId);
		QFilter costaccountQF = new QFilter("entry.costaccount", QCP.equals, costaccountId);
		// Filtering on the entry's cost account makes currentperiod the value from the entry for
		// this account under the org.
		DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity", "id, entry.currentperiod currentperiod",
				new QFilter[]{ orgQF, costaccountQF });
		if(sysCtrlEntity != null){
			return sysCtrlEntity.getLong("currentperiod");
		}
		return null;
	}

	/**
	 * 判断成本对象是否已结算
	 **/
	private boolean isSettlement(Long costObject, Long costaccountId) {
		List<QFilter> qfList = new ArrayList<>();

		QFilter costObjectFilter = new QFilter("costobject", QCP.equals, costObject);
		qfList.add(costObjectFilter);
		QFilter costAccountFilter = new QFilter("costaccount", QCP.equals, costaccountId);
		qfList.add(costAccountFilter);
		// "Settled" here means a cad_costobjectaccount row for this cost object and account has
		// bizstatus "B". The org and the period are not filtered.
		QFilter statusFilter = new QFilter("bizstatus", QCP.equals, "B");
		qfList.add(statusFilter);
		if (QueryServiceHelper.exists("cad_costobjectaccount", qfList.toArray(new QFilter[0]))) {
			return true;
		}
		return false;
	}

}
