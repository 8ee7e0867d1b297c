/*
 * Drives the result page shown after a cost calculation run. Before binding, it reads a
 * JSON-serialised CalcDataArgs from the "custparam" custom parameter. From it, the page fills the
 * duration, check and success/unabsorbed count labels, hides panels and buttons by error state and
 * calculation type, and writes org, period and cost account into the model. It also keeps the
 * check result id, calc report id and calculation type in the page cache. Clicks on the registered
 * buttons then open the legality check report, the calculation report, the cost confirmation list
 * or a report, and the last two rebuild their filters from "custparam" again.
 */
package kd.macc.sca.formplugin.calc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * @Description: 计算完成后，跳转 编辑页面
 * 
 */
public class FinishCalEndEditPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only keys listed here are dispatched to click below, so a new button must also be added
		// to this array.
		this.addClickListeners(new String[] { "checkresult", "btncalcrpt", "btncalcbill", "btncalcdetcomp",
				"btncalcdetsub", "btnunabsorbfee", "btncostconfirm" });
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		String custparam = (String) this.getView().getFormShowParameter().getCustomParam("custparam");
		// When the custom parameter is absent or empty nothing is filled and the page cache stays
		// empty, so openCheckResultList later returns without opening anything.
		if (!CadEmptyUtils.isEmpty(custparam)) {
			CalcDataArgs calcDataArgs = SerializationUtils.fromJsonString(custparam, CalcDataArgs.class);
			kd.bos.form.control.Label labtime = (kd.bos.form.control.Label) this.getView().getControl("labtime");
			kd.bos.form.control.Label labTimeText = (kd.bos.form.control.Label) this.getView()
					.getControl("labtimetext");

			long spendTimeOnSeconds = calcDataArgs.getTime();

			// Durations under a minute are shown in seconds; otherwise whole minutes by integer
			// division, e.g. 125 seconds shows as 2 minutes. A negative value also takes the
			// minutes branch and shows 0 for anything down to -59.
			if ((spendTimeOnSeconds >= 0) && (spendTimeOnSeconds < 60)) {
				labtime.setText(String.valueOf(spendTimeOnSeconds));
				labTimeText.setText(ResManager.loadKDString("秒", "FinishCalEndEditPlugin_0", "macc-sca-form", new Object[0]));
			} else {
				labtime.setText(String.valueOf(spendTimeOnSeconds / 60));
				labTimeText.setText(ResManager.loadKDString("分钟", "FinishCalEndEditPlugin_1",
						"macc-sca-form", new Object[0]));
			}

			Label labcheckfail = (kd.bos.form.control.Label) this.getView().getControl("labcheckfail");
			labcheckfail.setText(String.valueOf(calcDataArgs.getCheckNoPassCount()));

			Label labcheckremaind = (kd.bos.form.control.Label) this.getView().getControl("labcheckremaind");
			labcheckremaind.setText(String.valueOf(calcDataArgs.getCheckRemaindCount()));

			// 如果有校验不通过的数据或计算出错
			if ((!CadEmptyUtils.isEmpty(calcDataArgs.getCheckNoPassCount()) && calcDataArgs.getCheckNoPassCount() > 0)
					|| calcDataArgs.isCalcError()) {
				// On a failed legality check or a calculation error the success summary, the
				// unabsorbed panel, the result query button and flexpanelap7 are hidden; on
				// success only the failure reason label is hidden.
				this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap1" });
				// 资源未吸收信息
				this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap15" });
				// 计算结果查询
				this.getView().setVisible(Boolean.FALSE, new String[] { "btncalcbill" });
				this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap7" });
			} else {//计算成功
				// 合法性检查失败【失败原因】
				this.getView().setVisible(Boolean.FALSE, new String[] { "labelapfail" });
			}

			Label labsuccesscount = (kd.bos.form.control.Label) this.getView().getControl("labsuccesscount");
			labsuccesscount.setText(String.valueOf(calcDataArgs.getSuccessCcCount()));

			Label labsuccesscocount = (kd.bos.form.control.Label) this.getView().getControl("labsuccesscocount");
			labsuccesscocount.setText(String.valueOf(calcDataArgs.getSuccessCoCount()));

			//从未吸收尾差(sca_unabsorbdiff)重新统计成本中心数与成本对象数
			countUnabsorbSuccess(calcDataArgs);

			// These counts were just overwritten by countUnabsorbSuccess, so they reflect the
			// unabsorbed difference rows queried now, not values carried in custparam.
			int unAbsorbCcCount = calcDataArgs.getUnAbsorbCcCount();
			Label labsuccesscountabsorb = (kd.bos.form.control.Label) this.getView().getControl("labsuccesscountabsorb");
			labsuccesscountabsorb.setText(String.valueOf(unAbsorbCcCount));

			Long unAbsorbCoCount = calcDataArgs.getUnAbsorbCoCount();

			Label labsuccesscocountabsorb = (kd.bos.form.control.Label) this.getView()
					.getControl("labsuccesscocountabsorb");
			labsuccesscocountabsorb.setText(String.valueOf(unAbsorbCoCount));

			//未吸收数为空，或计算类型不为2时，隐藏容器
			if (CadEmptyUtils.isEmpty(unAbsorbCcCount) || CadEmptyUtils.isEmpty(unAbsorbCoCount)
					|| calcDataArgs.getCalcType() != 2) {
				// The unabsorbed panel stays visible only when both counts are non-empty and the
				// calculation type is 2; with type 2 the unabsorbed detail button shows and the
				// cost confirmation button is hidden, with any other type the reverse.
				this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap15" });
			}

			//计算类型不为2时隐藏未吸收尾差明细
			if (calcDataArgs.getCalcType() != 2) {
				this.getView().setVisible(Boolean.FALSE, new String[] { "btnunabsorbfee" });
			}
            //计算类型为2时隐藏成本确认单
			if (calcDataArgs.getCalcType() == 2) {
				this.getView().setVisible(Boolean.FALSE, new String[] { "btncostconfirm" });
			}

			// The same ids from custparam are read again when a report or the cost confirmation
			// list is opened.
			this.getModel().setValue("org", calcDataArgs.getOrgId());
			this.getModel().setValue("period", calcDataArgs.getPeriodId());
			this.getModel().setValue("costaccount", calcDataArgs.getCostAcctId());

			//计算完成后只显示当次计算的成本中心，多个则以分号分隔显示
			setMulCostcenters(calcDataArgs.getCostCenterIds());

			// The page cache keeps these ids as strings across requests; openCheckResultList reads
			// checkResultId back from it.
			this.getPageCache().put("checkResultId", String.valueOf(calcDataArgs.getCheckResultId()));
			this.getPageCache().put("calcReportId", String.valueOf(calcDataArgs.getCalcReportId()));
			this.getPageCache().put("calType", String.valueOf(calcDataArgs.getCalcType()));
		}
	}

	/**
	 * Recounts unabsorbed differences by querying sca_unabsorbdiff for the run's org, cost account
	 * and period, restricted to rows whose vouchernum is a single space and narrowed by cost
	 * objects, manufacturing orgs and cost centers only when those lists are non-empty. The counts
	 * are written back into args rather than returned.
	 */
	private void countUnabsorbSuccess(CalcDataArgs args) {
		List<QFilter> qfList = new ArrayList<QFilter>(10);
		qfList.add(new QFilter("org", "=", args.getOrgId()));
		qfList.add(new QFilter("costaccount", "=", args.getCostAcctId()));
		qfList.add(new QFilter("period", "=", args.getPeriodId()));
		qfList.add(new QFilter("vouchernum", "=", " "));
		if (!CadEmptyUtils.isEmpty(args.getCostObjects())) {
			qfList.add(new QFilter("costobject", "in", args.getCostObjects()));
		}
		if (!CadEmptyUtils.isEmpty(args.getManuOrgIds())) {
			qfList.add(new QFilter("manuorg", "in", args.getManuOrgIds()));
		}
		if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
			qfList.add(new QFilter("costcenter", "in", args.getCostCenterIds()));
		}
		DataSet dataSet = QueryServiceHelper.queryDataSet("FinishCalEndEditPlugin.countUnabsorbSuccess", "sca_unabsorbdiff",
				"costcenter,costobject", qfList.toArray(new QFilter[]{}), null);

		// The first grouping works on a copy so the data set can still be grouped by cost object
		// below; after grouping each value appears once, so rows (A,x),(A,y),(B,x) give 2 cost
		// centers and 2 cost objects.
		GroupbyDataSet csGroupBy = dataSet.copy().select("costcenter").groupBy(new String[]{"costcenter"});
		args.setUnAbsorbCcCount(csGroupBy.finish().count("costcenter", true));

		GroupbyDataSet coGroupBy =dataSet.select("costobject").groupBy(new String[]{"costobject"});
		int coCount = coGroupBy.finish().count("costobject", true);
		args.setUnAbsorbCoCount(Long.valueOf(coCount));
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Keys differ, so each click opens at most one form even where a branch does not return.
		String key = ((Control) evt.getSource()).getKey();
		if ("checkresult".equals(key)) {
			this.openCheckResultList();
		}
		if ("btncalcrpt".equals(key)) {
			this.openCalcReport();
			return;
		}
		if ("btncalcbill".equals(key)) {
			this.openCalcRpt("sca_calcresultrpt");
		}
		if ("btncalcdetcomp".equals(key)) {
			this.openCalcRpt("sca_calcallitemrpt");
		}
		if ("btncalcdetsub".equals(key)) {
			this.openCalcRpt("sca_calcdetailitemprt");
		}
		if ("btnunabsorbfee".equals(key)) {
			this.openCalcRpt("sca_unabsorbdiffrpt");
		}
		if ("btncostconfirm".equals(key)) {
			this.openCostConfirm();
			return;
		}
	}

	/**
	 * 计算完成后只显示当次计算的成本中心，多个则以分号分隔显示
	 * 
	 * @param costcenterIds
	 */
	private void setMulCostcenters(List<Long> costcenterIds) {
		// With no cost center ids the label keeps its current text.
		if (CadEmptyUtils.isEmpty(costcenterIds)) {
			return;
		}
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bos_costcenter");
		DynamicObject[] costcenters = BusinessDataServiceHelper.load(costcenterIds.toArray(), mainEntityType);
		if (!CadEmptyUtils.isEmpty(costcenters)) {
			StringBuilder costcenterNames = new StringBuilder();
			// Every name, including the last, is followed by the localized separator, so centers A
			// and B display as "A；B；".
			for (DynamicObject costcenter : costcenters) {
				costcenterNames.append(costcenter.getString("name")).append(ResManager.loadKDString("；", "FinishCalEndEditPlugin_2",
						"macc-sca-form", new Object[0]));
			}
			Label labcostcenter = this.getView().getControl("labcostcenter");
			if (labcostcenter != null) {
				labcostcenter.setText(costcenterNames.toString());
			}
		}

	}

	private void openCheckResultList() {
		BillShowParameter lsp = new BillShowParameter();
		lsp.setFormId("sca_calcreport");
		String checkResultId = this.getPageCache().get("checkResultId");
		// The parameter is built first, but nothing is shown when checkResultId is not in the
		// cache, which happens when the page was opened without custparam.
		if (CadEmptyUtils.isEmpty(checkResultId)) {
			return;
		}
		lsp.setPkId(checkResultId);
		lsp.setCaption(ResManager.loadKDString("合法性检查报告", "FinishCalEndEditPlugin_6",
				"macc-sca-form", new Object[0]));
		lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(lsp);

	}

	private void openCalcReport() {
		// Unlike the other openers this reads the separate calcrecordid custom parameter and
		// passes it unchanged to the calculation report form.
		String custparam = (String) this.getView().getFormShowParameter().getCustomParam("calcrecordid");
		BillShowParameter lsp = new BillShowParameter();
		lsp.setFormId("sca_calcreport");
		lsp.setCustomParam("calcrecordid", custparam);
		lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(lsp);
	}

	private void openCostConfirm() {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId("sca_costconfirm");
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.setFormId("bos_list");
		ListFilterParameter filterParam = new ListFilterParameter();
		parameter.setListFilterParameter(filterParam);

		List<QFilter> filters = filterParam.getQFilters();
		String custparam = (String) this.getView().getFormShowParameter().getCustomParam("custparam");
		// With custparam the list gets the run's period, org, cost account, manufacturing orgs and
		// a fixed bizstatus "B" as custom parameters, plus a cost center filter when centers
		// exist; without it the always-false filter 1 != 1 leaves the list empty.
		if (!CadEmptyUtils.isEmpty(custparam)) {
			CalcDataArgs calcDataArgs = SerializationUtils.fromJsonString(custparam, CalcDataArgs.class);
			parameter.getCustomParams().put("period", calcDataArgs.getPeriodId());
			parameter.getCustomParams().put("org", calcDataArgs.getOrgId());
			parameter.getCustomParams().put("costaccount", calcDataArgs.getCostAcctId());
			parameter.getCustomParams().put("bizstatus", "B");
			parameter.getCustomParams().put("manuorg", calcDataArgs.getManuOrgIds());
			if(calcDataArgs.getCostCenterIds() != null && calcDataArgs.getCostCenterIds().size()>0) {
				filters.add(new QFilter("costcenter", "in", calcDataArgs.getCostCenterIds()));
			}
		}else {
			//没有参数时不显示任何数据
			filters.add(new QFilter("1", "!=", 1));
		}

		this.getView().showForm(parameter);
	}

	private void openCalcRpt(String rptName) {
		Boolean isHasPermission = Boolean.FALSE;

		// 1、获取有权限的组织（报表）
		// 返回值 为null，表示不控制
		// 返回值 为size为0，表示无权限
		List<Long> orgPermission = PermissionHelper.getUserPermOrgs(Long.valueOf(RequestContext.get().getUserId()), rptName,
				"47150e89000000ac".toString());
		// A null result means the report is not permission-controlled and it opens; an empty list,
		// or one lacking the current request org, sets the flag to TRUE, which here means no query
		// permission, so only a tip is shown.
		if (orgPermission == null) {
			isHasPermission = Boolean.FALSE;// 不控制（表示有权限）
		} else if (orgPermission.size() == 0 || !orgPermission.contains(RequestContext.get().getOrgId())) {
			isHasPermission = Boolean.TRUE;// 控制（表示无权限）
		}

		if (isHasPermission) {// 没有权限
			this.getView().showTipNotification(ResManager.loadKDString("没有该报表的“查询”权限。", "FinishCalEndEditPlugin_3",
					"macc-sca-form", new Object[0]));
			return;
		}

		ReportShowParameter showParameter = new ReportShowParameter();
		showParameter.setFormId(rptName);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

		ReportQueryParam queryParam = new ReportQueryParam();
		FilterInfo filterInfo = queryParam.getFilter();
		String custparam = (String) this.getView().getFormShowParameter().getCustomParam("custparam");
		if (!CadEmptyUtils.isEmpty(custparam)) {
			CalcDataArgs calcDataArgs = SerializationUtils.fromJsonString(custparam, CalcDataArgs.class);

			// 组织
			filterInfo.addFilterItem("org", calcDataArgs.getOrgId(), "=");
			// 制造组织
			filterInfo.addFilterItem("manuorg", calcDataArgs.getManuOrgIds(), "=");
			// 成本账簿
			filterInfo.addFilterItem("costaccount", calcDataArgs.getCostAcctId(), "=");
			// The unabsorbed difference report takes a period range, so begin and end are both the
			// run's period; other reports get the period under both period and fperiod, just as
			// cost centers below go under costcenter and fcostcenter.
			if ("sca_unabsorbdiffrpt".equals(rptName)) {
				filterInfo.addFilterItem("beginperiod", calcDataArgs.getPeriodId(), "=");
				filterInfo.addFilterItem("endperiod", calcDataArgs.getPeriodId(), "=");
			} else {
                // 期间
                filterInfo.addFilterItem("period", calcDataArgs.getPeriodId(), "=");
                filterInfo.addFilterItem("fperiod", calcDataArgs.getPeriodId(), "=");
            }
			if (!CadEmptyUtils.isEmpty(calcDataArgs.getCostCenterIds())) {
				// 成本中心数组
				filterInfo.addFilterItem("costcenter", calcDataArgs.getCostCenterIds(), "in");
                filterInfo.addFilterItem("fcostcenter", calcDataArgs.getCostCenterIds(), "in");
			}
			// 币别
			filterInfo.addFilterItem("currency", calcDataArgs.getCurrencyId(), "=");
		}
		// The source marker and setHasRight(true) go with the report only after the permission
		// check above has passed.
		showParameter.setCustomParam("source", "HyperLink");
		showParameter.setQueryParam(queryParam);
		showParameter.setHasRight(true);
		this.getView().showForm(showParameter);
	}

}
