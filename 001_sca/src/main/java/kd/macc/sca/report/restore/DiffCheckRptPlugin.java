/*
 * Drives the filter panel of the difference allocation check report. It narrows each basedata
 * picker, clears and refills dependent fields when a parent field changes, and fills in defaults
 * when the report first opens. The fields form a chain from org to cost account to currency and
 * period: propertyChanged clears the fields below the one that changed, then refills what it can
 * from the new value. initQueryInfo calls setCostAccount before setCurrencyAndPeriod because
 * currency and period are read from the account that the first call just set. verifyQuery checks
 * the required fields and writes an operation log before handing over to the base check.
 */
package kd.macc.sca.report.restore;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.algox.utils.CostAccountHelper;

public class DiffCheckRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

	/**
	 * Operation-log service, used only by verifyQuery to record each report query.
	 */
	private ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
	private Log logger = LogFactory.getLog(DiffCheckRptPlugin.class);

	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit org = (BasedataEdit) this.getControl("forg");
		// The org, cost account, cost center and product pickers share beforeF7Select below. The
		// period picker gets its own listener because it needs both the org and the account.
		org.addBeforeF7SelectListener(this);
		BasedataEdit costaccount = (BasedataEdit) this.getControl("costacc");
		costaccount.addBeforeF7SelectListener(this);
		BasedataEdit costcenter = (BasedataEdit) this.getControl("costcenter");
		costcenter.addBeforeF7SelectListener(this);
		BasedataEdit costobject = (BasedataEdit) this.getControl("product");
		costobject.addBeforeF7SelectListener(this);

		BasedataEdit period = (BasedataEdit) this.getControl("headperiod");
		// Cancels the picker and shows a tip when the org or the account is missing. With both
		// set, periods are restricted by StartCostHelper using the current app, the org and the
		// account.
		period.addBeforeF7SelectListener(evt -> {
			DynamicObject accountOrg = this.getModel().getDataEntity().getDynamicObject("forg");
			if (CadEmptyUtils.isEmpty(accountOrg)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择核算组织。", "DiffCheckRptPlugin_0", "macc-sca-form", new Object[0]));
				evt.setCancel(true);
			}

			DynamicObject costAccount = (DynamicObject) this.getModel().getDataEntity()
					.getDynamicObject("costacc");
			if (CadEmptyUtils.isEmpty(costAccount)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择成本账簿。", "DiffCheckRptPlugin_1", "macc-sca-form", new Object[0]));
				evt.setCancel(true);
			} else {
				// The period picker is treated as a list form, so its list filter can be extended
				// in place.
				ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
						.getListFilterParameter();
				List<QFilter> qFilters = filterParameter.getQFilters();
				qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(),
						Long.valueOf(String.valueOf(accountOrg.getPkValue())),
						Long.valueOf(String.valueOf(costAccount.getPkValue()))));
			}
		});
	}

	/**
	 * Defaults are filled only on a fresh open. If the report was shown with a query parameter, or
	 * an org is already set, the existing values are kept.
	 */
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		ReportShowParameter reportShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
		ReportQueryParam reportQueryParam = reportShowParameter.getReportQueryParam();
		if (reportQueryParam != null) {
			return;
		}
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("forg");
		if (org != null) {
			return;
		}

		this.initQueryInfo();
	}

	/**
	 * Currency counts as required here; it is normally filled from the cost account and then
	 * disabled by setCurrencyAndPeriod.
	 */
	public boolean verifyQuery(ReportQueryParam queryParam) {
		List<String> props = Lists.newArrayList("forg", "costacc", "currency", "headperiod");
		boolean isPass = CalcRptHelper.verifyMustInput(queryParam, props);
		if (!isPass) {
			this.getView().showTipNotification(
					ResManager.loadKDString("有必填内容未填写。", "DiffCheckRptPlugin_2", "macc-sca-form", new Object[0]));
			return false;
		}

		// A failed log write is only recorded in the logger, so it never stops the query.
		try {
			WriteLogUtils.writeLog(this.logService, RequestContext.get(),
					ResManager.loadKDString("报表查询", "DiffCheckRptPlugin_3", "macc-sca-form", new Object[0]),
					ResManager.loadKDString("差异分摊对数报表查询", "DiffCheckRptPlugin_4", "macc-sca-form", new Object[0]),
					"sca_diffalloccheckrpt", this.getModel());
		} catch (Exception ex) {
			logger.error("+++++差异分摊对数报表写操作日志错误" + ex.getMessage());
		}

		return super.verifyQuery(queryParam);
	}

	/**
	 * Entity name of this report form, used with the app id to look up the accounting orgs the
	 * user is permitted to use.
	 */
	protected String getBillEntityId() {
		return this.getView().getModel().getDataEntityType().getName();
	}

	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("forg");
		switch (name) {
		case "forg":
			// Only accounting orgs the user holds permission for on this form and app appear in
			// the org picker.
			List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(),
					this.getView().getFormShowParameter().getAppId());
			QFilter idFilter = new QFilter("id", "in", hasPermAccountOrgIds);
			listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
			break;
		case "costacc":
			if (org == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择核算组织。", "DiffCheckRptPlugin_0", "macc-sca-form", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}

			// The account list is filtered for the selected org through StartCostHelper with the
			// app number "sca"; the picker is cancelled when no org is chosen.
			QFilter costAccountFilter = StartCostHelper.getEndInitCostAccountIdsFilter((Long) org.getPkValue(), "sca");
			listShowParameter.getListFilterParameter().getQFilters().add(costAccountFilter);
			break;
		case "costcenter":
			if (org == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。", "DiffCheckRptPlugin_5",
								"macc-sca-form", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
			} else {
				// Cost centers must belong to the selected accounting org and carry org duty 4.
				QFilter orgFilter = new QFilter("accountorg", "=", org.getLong("id"));
				orgFilter.and(new QFilter("orgduty", "=", 4L));
				listShowParameter.getListFilterParameter().getQFilters().add(orgFilter);
			}
		}

	}

	public void propertyChanged(PropertyChangedArgs e) {
		String propertyname = e.getProperty().getName();
		// Only the first entry of the change set is read.
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (propertyname) {
		case "forg":
			// Changing the org clears every dependent field, including cost center and product. A
			// default account is then chosen for the new org.
			this.getModel().setValue("costacc", null);
			this.getModel().setValue("costcenter", null);
			this.getModel().setValue("currency", null);
			this.getModel().setValue("headperiod", null);
			this.getModel().setValue("product", null);
			this.setCostAccount(newValue);
			break;
		case "costacc":
			// Changing the account keeps the org and cost center but resets currency, period and
			// product. Currency and period are then refilled from the new account.
			this.getModel().setValue("currency", null);
			this.getModel().setValue("headperiod", null);
			this.getModel().setValue("product", null);
			this.setCurrencyAndPeriod(newValue);
			break;
		case "showdiffdetail":
			// Difference types are editable only while detail display is on; the cast expects a
			// Boolean new value.
			if ((Boolean) newValue) {
				this.getView().setEnable(true, new String[] { "difftypes" });
			} else {
				this.getView().setEnable(false, new String[] { "difftypes" });
			}
		}

	}

	/**
	 * Does nothing when the org is cleared. A default account id of 0 means the org has no default
	 * account, so the field is set to null.
	 */
	private void setCostAccount(Object org) {
		if (org == null) {
			return;
		}
		DynamicObject orgDO = (DynamicObject) org;
		Long costAccount = CostAccountHelper.getDefaultAccountByAcctOrg(orgDO.getLong("id"),
				AppIdHelper.getCurAppNum(this.getView()));
		if (costAccount != 0L) {
			this.getModel().setValue("costacc", costAccount);
		} else {
			this.getModel().setValue("costacc", null);
		}

	}

	private void setCurrencyAndPeriod(Object costAccount) {
		if (costAccount == null) {
			return;
		}
		DynamicObject costAccountDO = (DynamicObject) costAccount;
		// Currency follows the account and is then locked, so it cannot disagree with the account.
		Long currency = CalcRptHelper.getCurrency(costAccountDO);
		this.getModel().setValue("currency", currency);
		this.getView().setEnable(false, new String[] { "currency" });

		// setPeriod reads the org and account back from the model rather than taking this
		// argument.
		this.setPeriod();
	}

	/**
	 * Depends on both org and account already being in the model. If the current period comes back
	 * null or 0, headperiod is left as it was.
	 */
	private void setPeriod() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject org = dataEntity.getDynamicObject("forg");
		DynamicObject costaccount = dataEntity.getDynamicObject("costacc");
		if (org == null || costaccount == null) {
			return;
		}
		Long orgId = org.getLong("id");
		Long costaccountId = costaccount.getLong("id");

		Long currperiod = CalcRptHelper.getCurrPeriod(orgId, costaccountId);
		if (currperiod != null && !currperiod.equals(0L)) {
			this.getModel().setValue("headperiod", currperiod);
		}
	}

	private void initQueryInfo() {
		// Fills defaults only when the current org passes the org-function check for code "10" and
		// is in the permitted accounting org list; otherwise the panel stays empty.
		long currentOrgId = RequestContext.getOrCreate().getOrgId();
		boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
		List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(),
				this.getView().getFormShowParameter().getAppId());
		if (isaccount && permAccountOrgIds.contains(currentOrgId)) {
			this.getModel().setValue("forg", currentOrgId);

			// The org is read back from the model as a DynamicObject because setCostAccount casts
			// its argument to one, not to a raw id.
			this.setCostAccount(this.getModel().getDataEntity().getDynamicObject("forg"));
			this.setCurrencyAndPeriod(this.getModel().getDataEntity().getDynamicObject("costacc"));
			// Pushes the values filled in above to the view.
			this.getView().updateView();
		}

	}

}
