/*
 * Shows the outcome of a difference allocation calculation and lets the user open its reports. The
 * caller passes a JSON string in the custom parameter custparam. initData runs before binding,
 * fills labels and model fields from it, and stores the check and calculation report ids in the
 * page cache. Button clicks then read those cached ids to open sca_restore_calcreport. They can
 * also parse the same custparam into CalcDataArgs to open one of two allocation result reports in
 * a new main tab.
 */
package kd.macc.sca.formplugin.restore;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportShowParameter;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

import net.sf.json.JSONObject;

/**
 * 差异分摊计算结果界面
 */
public class RestoreCalcEndEditPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These four keys must match the keys handled in click; a button left out here never
		// reaches it.
		this.addClickListeners(new String[] { "checkresult","calcreport","btncalcdetcomp","btncalcdetcomprehensive"});
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		initData(getView());
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control clickSource = (Control) evt.getSource();
		String key = clickSource.getKey();
		// Keys not handled fall through the switch and both ifs, doing nothing.
		switch (key) {
		case "checkresult": // 合法校验结果
			openReportResult("checkResultId");
			break;
		
		case "calcreport": // 计算结果
			openReportResult("calcReportId");
			break;
		}
		
		if ("btncalcdetcomp".equals(key))        // 分摊计算结果明细
			openCalcRpt("sca_outlaycostsreport");
		if ("btncalcdetcomprehensive".equals(key)) // 分摊计算结果综合
			openCalcRpt("sca_outlaycostscompreport");
	}
	
	// 跳转查看分摊计算结果
	private void openCalcRpt(String rptName) {
		// Reads the same custparam as initData, here mapped onto CalcDataArgs instead of a plain
		// JSON object.
		String custparam = (String)getView().getFormShowParameter().getCustomParam("custparam");
		ReportShowParameter showParameter = new ReportShowParameter();
		showParameter.setFormId(rptName);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		ReportQueryParam queryParam = new ReportQueryParam();
		FilterInfo filterInfo = queryParam.getFilter();
		// Without custparam, the report opens with an empty filter.
		if (!CadEmptyUtils.isEmpty(custparam)) {
			CalcDataArgs calcDataArgs = SerializationUtils.fromJsonString(custparam, CalcDataArgs.class);
			filterInfo.addFilterItem("org", calcDataArgs.getOrgId(), "=");
			filterInfo.addFilterItem("costaccount", calcDataArgs.getCostAccountId(), "=");
			// The detail report takes one period; the comprehensive report gets a range whose
			// start and end are both the calculation's period.
			if ("sca_outlaycostsreport".equals(rptName))
				filterInfo.addFilterItem("fperiod", calcDataArgs.getPeriodId(), "=");
			else if ("sca_outlaycostscompreport".equals(rptName)) {
				filterInfo.addFilterItem("startperiod", calcDataArgs.getPeriodId(), "=");
				filterInfo.addFilterItem("endperiod", calcDataArgs.getPeriodId(), "=");
			}
			// Cost center and currency filters are added only when present, leaving those report
			// filters unset otherwise.
			if (!CadEmptyUtils.isEmpty((List) calcDataArgs.getCostCenterIds()))
				filterInfo.addFilterItem("fcostcenter", calcDataArgs.getCostCenterIds(), "in");
			if (calcDataArgs.getCurrencyId() != null)
				filterInfo.addFilterItem("currency", calcDataArgs.getCurrencyId(), "=");
			filterInfo.addFilterItem("displaymodel", Integer.valueOf(1), "=");
		}
		showParameter.setQueryParam(queryParam);
		showParameter.setHasRight(true);
		getView().showForm(showParameter);
	}

	private void openReportResult(String key) {
		// 打开检查报告或计算报告页面 sca_restore_calcreport
		BillShowParameter lsp = new BillShowParameter();
		lsp.setFormId("sca_restore_calcreport");
		JSONObject custparamJs = new JSONObject();
		// The ids are cached by initData; if none is cached for this key, the click opens nothing.
		String resultType = (String) getPageCache().get(key);
		if (StringUtils.isEmpty(resultType)) {
			return;
		}
		// The id goes under checkResultId whichever report is opened, and also serves as the
		// primary key of the bill shown.
		custparamJs.accumulate("checkResultId", resultType);
		lsp.setPkId(resultType);
		lsp.setCustomParam("custparam", custparamJs.toString());
		switch (key) {
		case "checkResultId":
			lsp.setCaption(ResManager.loadKDString("差异分摊计算合法性检查报告", "RestoreCalcEndEditPlugin_0", "macc-sca-form", new Object[0]));
			break;

		case "calcReportId":
			lsp.setCaption(
					ResManager.loadKDString("差异分摊计算报告", "RestoreCalcEndEditPlugin_1", "macc-sca-form", new Object[0]));
			break;

		default:
			break;
		}
		lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(lsp);
	}
	
	

	// 参数
	/**
	 * { orgId: 核算组织id,
	 * periodId: 期间id,
	 * costAccountId: 成本核算账簿id,
	 * checkResultId：检查报告id,
	 * calcReportId：计算结果id,
	 * 
	 * successCoCount : 成功的成本对象数，
	 * successCcCount : 成功的成本中心数，
	 * failCcCount : 失败的成本中心数,
	 * checkNoPassCount : 合法性检查不通过数,
	 * checkRemaindCount : 含有警告信息数,
	 * time : 耗时，
	 * isSuccess : 是否成功 }
	 */
	private void initData(IFormView view) {
		String custparam = (String) view.getFormShowParameter().getCustomParam("custparam");
		// Without custparam, or with fewer than two entries in it, the labels keep their defaults
		// and the cache stays empty, so the report buttons do nothing.
		if (CadEmptyUtils.isEmpty(custparam)) {
			return;
		}
		JSONObject calcParamJs = JSONObject.fromObject(custparam);
		if (calcParamJs.size() < 2) {
			return;
		}

		Label labtime = getView().getControl("labtime");
		Label labTimeText = getView().getControl("labtimetext");
		Long time = calcParamJs.getLong("time");
		// Values below 60 seconds are shown as they are; otherwise they become minutes by integer
		// division, e.g. 150 shows as 2 minutes.
		if (time < 60) {
			labtime.setText(String.valueOf(time));
			labTimeText.setText(ResManager.loadKDString("秒", "RestoreCalcEndEditPlugin_2", "macc-sca-form", new Object[0]));
		} else if (time >= 60) {
			labtime.setText(String.valueOf(time / 60));
			labTimeText.setText(ResManager.loadKDString("分钟", "RestoreCalcEndEditPlugin_3", "macc-sca-form", new Object[0]));
		} else {
			labtime.setText(String.valueOf(time / 3600));
			labTimeText.setText(ResManager.loadKDString("小时", "RestoreCalcEndEditPlugin_4", "macc-sca-form", new Object[0]));
		}

		Label labcheckfail = getView().getControl("labcheckfail");
		labcheckfail.setText(calcParamJs.getString("checkNoPassCount"));

		Label labcheckremaind = getView().getControl("labcheckremaind");
		labcheckremaind.setText(calcParamJs.getString("checkRemaindCount"));
		
		
		Label labsuccesscount = getView().getControl("labsuccesscount");
		labsuccesscount.setText(calcParamJs.getString("successCcCount"));
		Label labfailcount = getView().getControl("labfailcount");
		labfailcount.setText(calcParamJs.getString("failCcCount"));
		
		Label labsuccesscocount = getView().getControl("labsuccesscocount");
		labsuccesscocount.setText(calcParamJs.getString("successCoCount"));

		getModel().setValue("org", calcParamJs.getLong("orgId"));
		getModel().setValue("period", calcParamJs.getLong("periodId"));
		getModel().setValue("costaccount", calcParamJs.getLong("costAccountId"));

		// These cached ids are what openReportResult reads when the result buttons are clicked.
		getPageCache().put("checkResultId", calcParamJs.getString("checkResultId"));
		getPageCache().put("calcReportId", calcParamJs.getString("calcReportId"));

		boolean isErrorShow = false;
		// A missing isSuccess counts as success; only an explicit false shows the error panel and
		// hides the two result panels.
		if (calcParamJs.containsKey("isSuccess") && !calcParamJs.getBoolean("isSuccess")) {
			isErrorShow = true;
		}
		getView().setVisible(isErrorShow, new String[] { "errorflex" });
		getView().setVisible(!isErrorShow, new String[] { "flexpanelap3" });
		getView().setVisible(!isErrorShow, new String[] { "flexpanelap1" });
	}

}
