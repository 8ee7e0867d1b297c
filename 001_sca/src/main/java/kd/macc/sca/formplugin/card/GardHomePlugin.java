/*
 * Base plugin for workbench cards that show counts of cost documents and open the matching list.
 * The org, cost account and cost center are read from the parent view. getFilters builds one
 * QFilter for each card key. setValue counts the rows of the entity that getEntityName picks and
 * writes the count into the label with the same key. A click on that label calls showVoucherList
 * with the same filter, so the count and the list agree. Subclasses fill their labels in
 * afterCreateNewData and register click listeners on the same keys.
 */
package kd.macc.sca.formplugin.card;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description: 工作台插件
 */
public class GardHomePlugin extends AbstractFormPlugin {

	/**
	 * 核算组织字段
	 */
	public static final String ACCOUNTORG = "accountorg";
	/**
	 * 结算关闭字段
	 */
	public static final String CLOSESTATU = "closestatu";
	/**
	 * 成本归集状态
	 */
	public static final String COSTSTATUS = "costobject.bizstatus";
	/**
	 * 成本分摊状态
	 */
	public static final String ALLOCSTATUS = "allocstatus";

	/**
	 * Returns null when the card has no parent view, and the other getters do the same. Callers
	 * test the result with CadEmptyUtils.isEmpty, so a missing context does not throw here.
	 */
	protected DynamicObject getCostAccount() {
		IFormView parent = getView().getParentView();
		if (parent == null) {
			return null;
		}
		return (DynamicObject)parent.getModel().getValue("costaccount");
	}

	protected DynamicObject getOrg() {
		IFormView parent = getView().getParentView();
		if (parent == null) {
			return null;
		}
		return (DynamicObject)parent.getModel().getValue("org");
	}

	protected DynamicObject getCostCenter() {
		IFormView parent = getView().getParentView();
		if (parent == null) {
			return null;
		}
		return (DynamicObject)parent.getModel().getValue("costcenter");
	}

	/**
	 * Selects only the id column, because only the row count is used. An empty or null result
	 * gives 0.
	 */
	protected int getCount(String tableName, List<QFilter> qFilters) {
		DynamicObjectCollection acCost = QueryServiceHelper.query(tableName, "id", qFilters.toArray(new QFilter[0]));
		if (CadEmptyUtils.isEmpty(acCost)) {
			return 0;
		}
		return acCost.size();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The clicked control's key is also the card type, so the entity and the filters are
		// chosen from it.
		Control ctl = (Control)evt.getSource();
		String key = ctl.getKey();
		showVoucherList(this.getEntityName(key), key);
	}

	/**
	 * Maps a card key to the entity it counts and lists. Keys not in the switch give an empty
	 * string. The material allocation keys use aca_matalloc when the form's app id is "aca", and
	 * sca_matalloc otherwise.
	 */
	private String getEntityName(String key) {
		String entityName = "";
		switch (key) {
			case "monthnewnum":
			case "unauditnum":
			case "unaccountnum":
				entityName = "cad_plannedoutputbill";
				break;
			case "accountnum":
				entityName = "sca_costconfirm";
				break;
			case "unconfirmnum":
			case "unallocnum":
				if ("aca".equals(getView().getFormShowParameter().getAppId())) {
					entityName = "aca_matalloc";
				}else {
					entityName = "sca_matalloc";
				}
				break;
			case "unfeeallocnum":
			case "unfeeconfirmnum":
				entityName = "cad_mfgfeeallocco";
				break;
            default: break;
		}
		return entityName;
	}

	/**
	 * 跳转列表
	 */
	protected void showVoucherList(String entityName, String type) {
		// Opens the standard list form for the entity in a new main tab. It passes the source
		// marker and whichever org, cost account and cost center are set.
		ListShowParameter para = new ListShowParameter();
		para.setBillFormId(entityName);
		para.setFormId("bos_list");
		para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		para.getOpenStyle().setTargetKey("_submaintab_");
		para.setCustomParam("source", "GardHomePlugin");
		final DynamicObject org = getOrg();
		if (!CadEmptyUtils.isEmpty(org)) {
			para.setCustomParam("org", org.getPkValue());
		}
		final DynamicObject costAccount = getCostAccount();
		if (!CadEmptyUtils.isEmpty(costAccount)) {
			para.setCustomParam("costaccount", costAccount.getPkValue());
		}
		final DynamicObject costCenter = getCostCenter();
		if (!CadEmptyUtils.isEmpty(costCenter)) {
			para.setCustomParam("costcenter", costCenter.getPkValue());
		}
		// Sends extra list parameters for each card type. Unconfirmed cards pass the allocation
		// statuses "0" and "1", and unallocated cards pass only "0".
		switch (type) {
			case "monthnewnum":
				para.setCustomParam("bizdate", "63");break;
			case "unconfirmnum":
			case "unfeeconfirmnum":
				para.setCustomParam("allocstatus", new String[]{"0","1"});break;
			case "unallocnum":
			case "unfeeallocnum":
				para.setCustomParam("allocstatus", new String[]{"0"});break;
			case "accountnum":
				para.setCustomParam("bizstatus", "A");break;
            default:break;
		}
		// Sends the same filter that setValue counted with, in serialized form, so the opened list
		// shows those rows.
		para.setCustomParam("filter",
			getFilters(type).toSerializedString());
		getView().showForm(para);
	}

	/**
	 * 设置label的值
	 */
	protected void setValue(String type) {
		Label label = new Label();
		label = (Label)getView().getControl(type);
		// The count runs through getFilters and getEntityName, so the label matches what a click
		// opens.
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(getFilters(type));
		int count = getCount(getEntityName(type),qFilters);
		label.setText(Integer.toString(count));
	}

	protected QFilter getFilters(String type) {
		final DynamicObject org = getOrg();
		final DynamicObject costCenter = getCostCenter();
		final DynamicObject costAccount = getCostAccount();
		QFilter baseFilter = null;
		QFilter accountOrgFilter = null;
		QFilter baseBillCostCenterFilter = null;
		QFilter baseBillOrgFilter = null;
		QFilter baseBillCostAccountFilter = null;
		// Limits rows to the app the card is opened from, using the form's app id.
		QFilter appNumFilter = new QFilter("appnum","=",getView().getFormShowParameter().getAppId());
		// When no org is chosen, the filter uses id -1 so that it matches nothing instead of every
		// org. The cost account below falls back the same way. The cost center filter is added
		// only when one is chosen.
		if (!CadEmptyUtils.isEmpty(org)) {
			accountOrgFilter = new QFilter(ACCOUNTORG, "=", org.getPkValue());
			baseBillOrgFilter = new QFilter("org","=", org.getPkValue());
		}else {
			accountOrgFilter = new QFilter(ACCOUNTORG, "=", -1L);
			baseBillOrgFilter = new QFilter("org","=", -1L);
		}
		if (!CadEmptyUtils.isEmpty(costCenter)) {
			baseBillCostCenterFilter = new QFilter("costcenter","=", costCenter.getPkValue());
		}
		if(!CadEmptyUtils.isEmpty(costAccount)){
			baseBillCostAccountFilter = new QFilter("costaccount","=",costAccount.getPkValue());
		}else {
			baseBillCostAccountFilter = new QFilter("costaccount","=",-1L);
		}
		// The planned output bill keys filter on accountorg. The other keys filter on org and
		// costaccount.
		switch (type) {
			case "monthnewnum":
				 //本月新增
				Calendar caleFirst = Calendar.getInstance();
				Calendar caleLast = Calendar.getInstance();
				// The first day of the current month, set to midnight.
				caleFirst.add(Calendar.MONTH, 0);
				caleFirst.set(Calendar.DAY_OF_MONTH, 1);
				caleFirst.set(Calendar.HOUR_OF_DAY, 0);
				caleFirst.set(Calendar.MINUTE, 0);
				caleFirst.set(Calendar.SECOND, 0);
				caleFirst.set(Calendar.MILLISECOND, 0);
				final Date firstDay = caleFirst.getTime();
				caleLast = Calendar.getInstance();
				// Adding one month and then setting day 0 rolls back to the last day of the
				// current month, keeping the current time. For example, 15 March 10:00 becomes 15
				// April and then 31 March 10:00.
				caleLast.add(Calendar.MONTH, 1);
				caleLast.set(Calendar.DAY_OF_MONTH, 0);
				final Date lastDay = caleLast.getTime();
				baseFilter = new QFilter("bizdate", "<=", lastDay);
				baseFilter = baseFilter.and(new QFilter("bizdate", ">=", firstDay));
				baseFilter = baseFilter.and(accountOrgFilter);
				if (!CadEmptyUtils.isEmpty(costCenter)) {
					baseFilter = baseFilter.and(baseBillCostCenterFilter);
				}
				baseFilter.and(appNumFilter);
				break;
			case "unauditnum":
				//待审核
				baseFilter = new QFilter("billstatus", "!=", "C");
				baseFilter = baseFilter.and(accountOrgFilter);
				if (!CadEmptyUtils.isEmpty(costCenter)) {
					baseFilter = baseFilter.and(baseBillCostCenterFilter);
				}
				baseFilter.and(appNumFilter);
				break;
			case "unaccountnum":
				//未决算
				baseFilter = new QFilter("costobject.bizstatus", "=", "A").and(new QFilter("closestatu", "=", false));
				baseFilter = baseFilter.and(accountOrgFilter);
				if (!CadEmptyUtils.isEmpty(costCenter)) {
					baseFilter = baseFilter.and(baseBillCostCenterFilter);
				}
				baseFilter.and(appNumFilter);
				break;
			case "accountnum":
				//决算中
				baseFilter = new QFilter("bizstatus", "=", "A");
				baseFilter = baseFilter.and(baseBillOrgFilter);
				baseFilter = baseFilter.and(baseBillCostAccountFilter);
				if (!CadEmptyUtils.isEmpty(costCenter)) {
					baseFilter = baseFilter.and(baseBillCostCenterFilter);
				}
				break;
			case "unconfirmnum":
				//待确认
				baseFilter = new QFilter(ALLOCSTATUS, "!=", "2");
				baseFilter = baseFilter.and(baseBillOrgFilter);
				baseFilter = baseFilter.and(baseBillCostAccountFilter);
				if (!CadEmptyUtils.isEmpty(costCenter)) {
					baseFilter = baseFilter.and(baseBillCostCenterFilter);
				}
				break;
			case "unallocnum":
				//待分摊
				baseFilter = new QFilter(ALLOCSTATUS, "=", "0");
				baseFilter = baseFilter.and(baseBillOrgFilter);
				baseFilter = baseFilter.and(baseBillCostAccountFilter);
				if (!CadEmptyUtils.isEmpty(costCenter)) {
					baseFilter = baseFilter.and(baseBillCostCenterFilter);
				}
				break;
			case "unfeeallocnum":
				//制造费用待分摊
				baseFilter = new QFilter(ALLOCSTATUS, "=", "0");
				baseFilter = baseFilter.and(baseBillOrgFilter);
				baseFilter = baseFilter.and(baseBillCostAccountFilter);
				if (!CadEmptyUtils.isEmpty(costCenter)) {
					// Manufacturing fee allocations match the cost center through benefcostcenter,
					// not costcenter.
					baseFilter = baseFilter.and(new QFilter("benefcostcenter","=", costCenter.getPkValue()));
				}
				baseFilter.and(appNumFilter);
				break;
			case "unfeeconfirmnum":
				//制造费用待确认
				baseFilter = new QFilter(ALLOCSTATUS, "!=", "2");
				baseFilter = baseFilter.and(baseBillOrgFilter);
				baseFilter = baseFilter.and(baseBillCostAccountFilter);
				if (!CadEmptyUtils.isEmpty(costCenter)) {
					baseFilter = baseFilter.and(new QFilter("benefcostcenter","=", costCenter.getPkValue()));
				}
				baseFilter.and(appNumFilter);
				break;
            default:break;
		}
		return baseFilter;
	}

}
