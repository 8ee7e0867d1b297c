/*
 * Shows a calculation report record and routes drill-downs from its step grid. createNewData()
 * loads the sca_calcreport named by the "calcrecordid" custom param. beforeBindData() hides panels
 * according to the task name and report type, fills count labels from the JSON in nextpagepara,
 * and formats the elapsed time. afterBindData() shows manuorg only for multi-factory orgs. A
 * hyperlink click tries three routes in order and stops at the first that opens a form: the
 * check-detail record, a nested check report, or one of five source-bill reconciliation reports.
 */
package kd.macc.sca.formplugin.calc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

import net.sf.json.JSONObject;

/**
 * 计算报告详情
 */
public class CalcReportEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Registering here is what routes grid hyperlink clicks to hyperLinkClick.
        entryGrid.addHyperClickListener(this);
    }

    /**
     * This localized "legality check" text is matched with contains() against taskname and with
     * equals() against detailstep, so both tests depend on the stored text using the same language
     * resource.
     */
    private String check = ResManager.loadKDString("合法性检查", "CalcReportEditPlugin_0", "macc-sca-form");

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        int index = event.getRowIndex();
        String taskName = (String) this.getModel().getValue("taskname");
        String reportType = (String) this.getModel().getValue("reporttype");
        String dtstatus = ((DynamicObject) this.getModel().getEntryEntity("entryentity").get(event.getRowIndex())).getString("dtstatus");
        // Route one applies to check tasks or to rows whose dtstatus is "7" or "3".
        if ((taskName.contains(check)) || ("7".equals(dtstatus)) || ("3".equals(dtstatus))) {
            Object entryId = ((DynamicObject) this.getModel().getEntryEntity("entryentity").get(event.getRowIndex())).getPkValue();
            // When no detail record exists the method does not return here, so the click falls
            // through to the detailstep and reconciliation routes.
            if (QueryServiceHelper.exists("sca_checkdetail", entryId)) {
                BillShowParameter formShowParameter = new BillShowParameter();
                formShowParameter.setFormId("sca_checkdetail");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCustomParam("entryId", entryId);
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                // Report types "1" and "4" get the period-end cost calculation caption; every
                // other type gets the completed-product settlement caption.
                if ("1".equals(reportType) || "4".equals(reportType)) {
                    formShowParameter.setCaption(ResManager.loadKDString("期末成本计算合法性检查结果明细", "CalcReportEditPlugin_1", "macc-sca-form"));
                } else {
                    formShowParameter.setCaption(ResManager.loadKDString("完工产品结算合法性检查结果明细", "CalcReportEditPlugin_2", "macc-sca-form"));
                }
                this.getView().showForm(formShowParameter);
                return;
            }
        }
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity("entryentity").get(index);
        String detailstep = dynamicObject.getString("detailstep");
        // Route two opens another sca_calcreport whose pk is checkResultId from nextpagepara. For
        // example, task "成本计算" gets the caption "成本计算合法性检查报告".
        if (detailstep.equals(check)) {
            Object nextpagepara = this.getModel().getValue("nextpagepara");
            JSONObject jsonObject = JSONObject.fromObject(nextpagepara);
            long checkResultId = jsonObject.getLong("checkResultId");
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("sca_calcreport");
            billShowParameter.setCaption(String.format(ResManager.loadKDString("%s报告", "CalcReportEditPlugin_9", "macc-sca-form"), taskName + check));
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setPkId(checkResultId);
            this.getView().showForm(billShowParameter);
            return;
        }
        //所有错误项目，绑定多工厂规则
        String DIFF_COSTOBJECTANDSOURCEBILL = ResManager.loadKDString("成本核算对象归集与源单存在差异", "CalcReportEditPlugin_4", "macc-sca-form");
        String DIFF_PLANOUTPUTANDSOURCEBILL = ResManager.loadKDString("计划产量归集与源单存在差异", "CalcReportEditPlugin_5", "macc-sca-form");
        String DIFF_FACTOUTPUTANDSOURCEBILL = ResManager.loadKDString("完工产量归集与源单存在差异", "CalcReportEditPlugin_6", "macc-sca-form");
        String DIFF_MATUSECOLLECTANDSOURCEBILL = ResManager.loadKDString("材料耗用归集与源单存在差异", "CalcReportEditPlugin_7", "macc-sca-form");
        String DIFF_RESUSECOLLECTANDSOURCEBILL = ResManager.loadKDString("资源耗用量归集单与源单存在差异", "CalcReportEditPlugin_8", "macc-sca-form");
        Map<String, Object> map = new HashMap<String, Object>(16);
        // The app id picks the material-collection entity below and is also passed to
        // CalcCheckHelper.
        String appNum = this.getView().getFormShowParameter().getAppId();
        DynamicObject accountOrg = (DynamicObject) this.getModel().getValue("accountorg");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        DynamicObjectCollection entryentity = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        String detailstepName = entryentity.get(index).getString("detailstep");
        // If the step is not one of the five, or the report has no accounting org or no period,
        // the click does nothing.
        if ((DIFF_COSTOBJECTANDSOURCEBILL.equals(detailstepName) || DIFF_PLANOUTPUTANDSOURCEBILL.equals(detailstepName) || DIFF_FACTOUTPUTANDSOURCEBILL.equals(detailstepName) || DIFF_MATUSECOLLECTANDSOURCEBILL.equals(detailstepName) || DIFF_RESUSECOLLECTANDSOURCEBILL.equals(detailstepName))
                && accountOrg != null && period != null) {
            Long org = accountOrg.getLong("id");
            Boolean isMulFactory = OrgHelper.isOrgEnableMultiFactory(org);
            ReportShowParameter showParameter = new ReportShowParameter();
            ReportQueryParam queryParam = new ReportQueryParam();
            map.put("org", org);
            // The report's date range is the period's begindate to enddate.
            map.put("startdate", period.getDate("begindate"));
            map.put("enddate", period.getDate("enddate"));
            if (DIFF_COSTOBJECTANDSOURCEBILL.equals(detailstepName)) {
                // Each branch pairs a source entity, used to look up manufacturing orgs for the
                // org, with the report form that opens. The resulting org set is always passed as
                // "mulbizorg".
                Set<Long> bizOrgs = CalcCheckHelper.getManuOrgIdsByEntity(this.getModel(), org, "cad_costobject", isMulFactory, appNum);
                showParameter.setFormId("cad_costobjectlogarithm");
                map.put("mulbizorg", bizOrgs);
            } else if (DIFF_PLANOUTPUTANDSOURCEBILL.equals(detailstepName)) {
                Set<Long> bizOrgs = CalcCheckHelper.getManuOrgIdsByEntity(this.getModel(), org, "cad_plannedoutputbill", isMulFactory, appNum);
                showParameter.setFormId("cad_plannedoutputlogarith");
                map.put("mulbizorg", bizOrgs);
            } else if (DIFF_FACTOUTPUTANDSOURCEBILL.equals(detailstepName)) {
                Set<Long> bizOrgs = CalcCheckHelper.getManuOrgIdsByEntity(this.getModel(), org, "cad_factnedoutputbill", isMulFactory, appNum);
                showParameter.setFormId("cad_factoutputlogarithm");
                map.put("mulbizorg", bizOrgs);
            } else if (DIFF_MATUSECOLLECTANDSOURCEBILL.equals(detailstepName)) {
                String entity = "sca_matusecollect";
                // Under the "aca" app, materials are collected from aca_matusecollect instead of
                // sca_matusecollect.
                if ("aca".equals(appNum)) {
                    entity = "aca_matusecollect";
                }
                Set<Long> bizOrgs = CalcCheckHelper.getManuOrgIdsByEntity(this.getModel(), org, entity, isMulFactory, appNum);
                showParameter.setFormId("cad_matcollectlogarithm");
                map.put("mulbizorg", bizOrgs);
            } else if (DIFF_RESUSECOLLECTANDSOURCEBILL.equals(detailstepName)) {
                Set<Long> bizOrgs = CalcCheckHelper.getManuOrgIdsByEntity(this.getModel(), org, "sca_resourceuse", isMulFactory, appNum);
                showParameter.setFormId("cad_resourceuselogarithm");
                map.put("mulbizorg", bizOrgs);
            }
            showParameter.setCustomParams(map);
            showParameter.setQueryParam(queryParam);
            showParameter.setHasRight(true);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 主键方式打开数据
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        // Without a calcrecordid the framework's default new data is kept; with one, the stored
        // report replaces it.
        Object calcRecordId = this.getView().getFormShowParameter().getCustomParam("calcrecordid");
        if (calcRecordId == null)
            return;
        DynamicObject data = BusinessDataServiceHelper.loadSingle(calcRecordId, "sca_calcreport");
        e.setDataEntity(data);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Clears the changed flag after binding, so just opening the report does not count as an
        // edit.
        this.getModel().setDataChanged(false);
        this.changManuorgStatus();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String taskName = (String) this.getModel().getValue("taskname");
        // Check-task reports hide the WIP panel and detail entry, then return early, so they skip
        // the counts and the elapsed-time label.
        if (taskName.contains(check)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap3", "dtentryentity"});
            return;
        }
        String reportType = this.getModel().getValue("reporttype").toString();
        if (reportType == null)
            return;
        // Types "1" and "4" hide the finish-result panel and detail entry; "2" and "3" hide the
        // WIP-result panel. Any other type hides nothing and fills no counts.
        if (reportType.equals("1") || reportType.equals("4")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"fplfinishcalcresult"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"dtentryentity"});
            this.buildTotalData();
        } else if (reportType.equals("2") || reportType.equals("3")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"fplwipresult"});
            this.buildTotalData();
        }
        //计算耗时时长
        long allSecond = (long) this.getModel().getValue("usetime");
        Label label = this.getView().getControl("labusetime");
        label.setText(TimeUtils.formatSecondToTime(allSecond));
        this.getModel().setDataChanged(false);
    }

    private void buildTotalData() {
        // A missing or empty nextpagepara leaves every count label untouched.
        Object nextpageparaVal = this.getModel().getValue("nextpagepara");
        String nextpagepara = nextpageparaVal == null ? null : nextpageparaVal.toString();
        if (nextpagepara == null || nextpagepara.equals(""))
            return;
        // nextpagepara holds a JSON-serialized CalcDataArgs carrying the counts below.
        CalcDataArgs calcDataArgs = (CalcDataArgs) SerializationUtils.fromJsonString(nextpagepara, CalcDataArgs.class);

        Label labcheckfail = this.getView().getControl("labcheckfail");
        labcheckfail.setText(String.valueOf(calcDataArgs.getCheckNoPassCount()));

        Label labcheckremaind = this.getView().getControl("labcheckremaind");
        labcheckremaind.setText(String.valueOf(calcDataArgs.getCheckRemaindCount()));

        Label labsuccesscount = this.getView().getControl("labsuccesscount");
        labsuccesscount.setText(String.valueOf(calcDataArgs.getSuccessCcCount()));

        Label labsuccesscountzc = this.getView().getControl("labsuccesscountzc");
        labsuccesscountzc.setText(String.valueOf(calcDataArgs.getSuccessCcCount()));

        Label labsuccesscocount = this.getView().getControl("labsuccesscocount");
        labsuccesscocount.setText(String.valueOf(calcDataArgs.getSuccessCoCount()));

        // The failure/reminder panel is hidden only when the failed cost-center count, the
        // failed-check count and the reminder count are all empty by CadEmptyUtils' test.
        if (CadEmptyUtils.isEmpty(Integer.valueOf(calcDataArgs.getFailCcCount())) &&
                CadEmptyUtils.isEmpty(calcDataArgs.getCheckNoPassCount()) &&
                CadEmptyUtils.isEmpty(calcDataArgs.getCheckRemaindCount())) {
            this.getView().setVisible(false, "flexpanelap2");
        }
    }

    /**
     * 核算组织启用多工厂时显示制造组织，否则隐藏
     */
    private void changManuorgStatus() {
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
        // An empty accounting org hides manuorg, just as an org without multi-factory enabled
        // does.
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
            this.getView().setVisible(true, "manuorg");
        } else {
            this.getView().setVisible(false, "manuorg");
        }
    }

}
