/*
 * Fills the result report of a difference-allocation calculation task and opens follow-up forms
 * from its entry grid. beforeBindData hides panels according to the task name and billtype. For
 * billtype "1" or "2" it calls buildTotalData, which reads the serialized CalcDataArgs from the
 * nextpagepara field and writes its counts into the summary labels. registerListener subscribes
 * this plugin to hyperlink clicks on the entryentity grid. hyperLinkClick then reads the clicked
 * row to decide which check report, reconciliation report or check-detail form to open.
 */
package kd.macc.sca.formplugin.calc;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CurrencyHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

import net.sf.json.JSONObject;

/**
 * 差异分摊计算任务结果大报告
 *
 */
public class RestoreCalcreportEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration hyperLinkClick is never called for links in the entryentity
        // grid.
        EntryGrid entryGrid = getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * 构造底部任务汇总数据
     */
    private void buildTotalData() {
        // The field holds CalcDataArgs as JSON; a null or empty value leaves every label at its
        // designed default and skips the panel-hiding check below.
        Object paramVal = this.getModel().getValue("nextpagepara");
        String param = paramVal == null ? null : paramVal.toString();
        if (param == null || param.equals("")) return;

        CalcDataArgs calcDataArgs = (CalcDataArgs) SerializationUtils.fromJsonString(param, CalcDataArgs.class);

        //合法性检查不通过
        Label labcheckfail = getView().getControl("labcheckfail");
        // The two check counts are optional: a null count leaves its label untouched, while the
        // success and failure counts below are written without a null check.
        if (calcDataArgs.getCheckNoPassCount() != null)
            labcheckfail.setText(String.valueOf(calcDataArgs.getCheckNoPassCount()));

        //合法性检查待确认
        Label labcheckremaind = getView().getControl("labcheckremaind");
        if (calcDataArgs.getCheckRemaindCount() != null)
            labcheckremaind.setText(String.valueOf(calcDataArgs.getCheckRemaindCount()));

        Label labsuccesscount = getView().getControl("labsuccesscount");
        labsuccesscount.setText(String.valueOf(calcDataArgs.getSuccessCcCount()));

        Label labsuccesscocount = getView().getControl("labsuccesscocount");
        labsuccesscocount.setText(String.valueOf(calcDataArgs.getSuccessCoCount()));

        Label labfailcount = getView().getControl("labfailcount");
        labfailcount.setText(String.valueOf(calcDataArgs.getFailCcCount()));
    	//无失败且检查无不通过、无待确认时隐藏检查结果面板
		if (CadEmptyUtils.isEmpty(calcDataArgs.getFailCcCount())
				&& calcDataArgs.getCheckNoPassCount() != null
				&& calcDataArgs.getCheckNoPassCount() == 0
				&& calcDataArgs.getCheckRemaindCount() != null
				&& calcDataArgs.getCheckRemaindCount() == 0) {
    		// The panel flexpanelap2 is hidden only when the failure count is empty and both check
    		// counts are present and zero; for example fail empty, no-pass 0 and remind 0 hides
    		// it, while a null remind count keeps it visible.
    		getView().setVisible(false, "flexpanelap2");
    	}
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String taskName = (String) this.getModel().getValue("taskname");
        // A task whose name contains the localized text keyed RestoreCalcreportEditPlugin_1 hides
        // the flexpanelap3 panel and the dtentryentity grid, then returns, so the elapsed-time
        // label and the changed-flag reset at the end are skipped for it.
        if (taskName.contains(ResManager.loadKDString("合法性检查", "RestoreCalcreportEditPlugin_1", "macc-sca-form"))) {
            getView().setVisible(Boolean.FALSE, "flexpanelap3", "dtentryentity");
            return;
        } else {
            String reportType = this.getModel().getValue("billtype").toString();
            // For billtype "1", the flexpanelap2, fplfinishcalcresult and flexpanelap51 panels are
            // hidden before the totals are filled. For "2", the totals are filled with the panels
            // shown, though buildTotalData may still hide flexpanelap2. Any other value fills
            // nothing.
            if (reportType.equals("1")) {
                getView().setVisible(Boolean.FALSE, "flexpanelap2");
                getView().setVisible(Boolean.FALSE, "fplfinishcalcresult");
                getView().setVisible(Boolean.FALSE, "flexpanelap51");
                buildTotalData();
            } else if (reportType.equals("2")) {
                buildTotalData();
            }
        }
        // usetime holds a duration in seconds, turned into display text by
        // TimeUtils.formatSecondToTime.
        long allSecond = (long) this.getModel().getValue("usetime");
        Label label = getView().getControl("labusetime");
        label.setText(TimeUtils.formatSecondToTime(allSecond));
        // Resets the model's changed flag after binding, so the values read and shown above are
        // not counted as edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * A click on row 0 of a billtype "2" report opens the check report alone. Other clicks can open
     * the reconciliation report and the check detail in turn. Each early return below ends the
     * whole handler, so the later links are not tried.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        //弹出合法性检查报告
        String billType = (String) this.getModel().getValue("billtype");
        // The row-0 link applies only to billtype "2"; the param cell must hold JSON with a
        // checkResultId, and an exception while reading the cell ends the click without opening
        // anything.
        if (event.getRowIndex() == 0 && "2".equals(billType)) {
            String param = null;
            try {
                Object val = this.getModel().getValue("param", event.getRowIndex());
                param = String.valueOf(val);
            } catch (Exception e) {
                return;
            }

            if (CadEmptyUtils.isEmpty(param)) return;
            JSONObject checkDescJs = JSONObject.fromObject(param);
            Object checkResultId = checkDescJs.get("checkResultId");
            // Opens nothing when no sca_restore_calcreport record matches the id taken from the
            // row.
            if (!QueryServiceHelper.exists("sca_restore_calcreport", checkResultId)) return;//查询返回空，就不弹出
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setFormId("sca_restore_calcreport"); // set target formId.
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The target form receives the whole row JSON as custparam and opens in ADDNEW status
            // in a new main tab.
            formShowParameter.setCustomParam("custparam", param);
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            formShowParameter.setCaption(ResManager.loadKDString("差异分摊计算合法性检查报告", "RestoreCalcreportEditPlugin_5", "macc-sca-form"));
            getView().showForm(formShowParameter);
            return;
        }
        //弹出差异分摊对数报表
        String item = String.valueOf(this.getModel().getValue("item", event.getRowIndex()));
        // The row is matched by comparing its item text with the localized label keyed
        // RestoreCalcreportEditPlugin_0, so the cell text must equal that translation exactly.
        if (item != null && ResManager.loadKDString("检查差异分摊对数报表", "RestoreCalcreportEditPlugin_0", "macc-sca-form").equals(item)) {
            Long orgId = (Long) this.getModel().getValue("org_id");
            Long costaccountId = (Long) this.getModel().getValue("costaccount_id");
            Long periodId = (Long) this.getModel().getValue("period_id");
            // The currency filter is not stored on this form; it is looked up from the cost
            // account.
            Long currencyId = CurrencyHelper.getCurrencyByCostAccountId(costaccountId);

            ReportShowParameter showParameter = new ReportShowParameter();
            showParameter.setFormId("sca_diffalloccheckrpt");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ReportQueryParam queryParam = new ReportQueryParam();
            FilterInfo filterInfo = queryParam.getFilter();
            filterInfo.addFilterItem("forg", orgId, "=");//组织
            filterInfo.addFilterItem("costacc", costaccountId, "=");//核算体系
            filterInfo.addFilterItem("currency", currencyId, "=");
            filterInfo.addFilterItem("headperiod", periodId, "=");// 会计期间
            // The allocation types are passed as one comma-wrapped string of single letters,
            // compared with "=" as a single filter value.
            filterInfo.addFilterItem("difftypes", ",C,T,S,R,Q,P,M,K,H,G,", "=");//分摊类型
            filterInfo.addFilterItem("showdiffonly", true);//只显示有差异的数据
            showParameter.setQueryParam(queryParam);
            showParameter.setHasRight(true);
            getView().showForm(showParameter);
        }

        //弹出合法性检查结果明细
        DynamicObject entry = (DynamicObject) this.getModel().getEntryEntity("entryentity").get(event.getRowIndex());
        Object entryId = entry.getPkValue();
        if (!QueryServiceHelper.exists("sca_checkreportdetail", entryId))//查询返回空，就不弹出
            return;
        // 根据页面标识，创建一个表单参数
        BillShowParameter formShowParameter = new BillShowParameter();

        formShowParameter.setFormId("sca_checkreportdetail"); // set target formId.
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The detail form gets only the entry id and has to load its own data from it.
        formShowParameter.setCustomParam("entryId", entryId);
        formShowParameter.setCaption(ResManager.loadKDString("差异分摊计算合法性检查结果明细", "RestoreCalcreportEditPlugin_4", "macc-sca-form"));
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        getView().showForm(formShowParameter);

    }
}
