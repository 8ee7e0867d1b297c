package kd.macc.sca.algox.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 启动计算任务：按任务配置新建任务记录和计算报告，打开任务执行进度页面，由进度页面在后台执行任务配置的任务类
 */
public class TaskHelper {

    /** 期末成本计算任务配置id */
    public static final Long PDEND_TASKID = 1028896280770093057L;

    /** 期末计算、完工结算的任务进度页面 */
    private static final String CALC_TASKRUNNING_FORM = "sca_taskrunning";

    /** 成本还原计算的任务进度页面 */
    private static final String REDUCT_TASKRUNNING_FORM = "sca_costredtaskrunning";

    /**
     * 期末成本计算（calcType "1"）、完工产品结算（calcType "2"）
     */
    public static void startTask(IFormView view, IDataModel model, Long taskConfigId, String calcParamJson, String calcType) {
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskConfigId, "sca_taskconfig");
        Long calcReportId = initCalcReport(taskConfig, model, calcType);
        Long taskRecordId = initTaskRecord(taskConfig);
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId(CALC_TASKRUNNING_FORM);
        lsp.setCustomParam("calcParam", calcParamJson);
        lsp.setCustomParam("taskConfigId", taskConfigId);
        lsp.setCustomParam("taskRecordId", taskRecordId);
        lsp.setCustomParam("calcReportId", calcReportId);
        lsp.getOpenStyle().setShowType(ShowType.Floating);
        view.showForm(lsp);
    }

    public static void startTaskForCostReduct(IFormView view, IDataModel model, Long taskConfigId, String paramJson) {
        startTaskForCostReduct(view, taskConfigId, paramJson);
    }

    /**
     * 成本还原计算：新建任务记录和还原计算报告（sca_reductreport）
     */
    public static void startTaskForCostReduct(IFormView view, Long taskConfigId, String paramJson) {
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskConfigId, "sca_taskconfig");
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("sca_reductreport");
        Long calcReportId = DBServiceHelper.genGlobalLongId();
        report.set("id", calcReportId);
        report.set("taskname", taskConfig.getString("name"));
        report.set("usetime", 0L);
        SaveServiceHelper.save(new DynamicObject[] { report });
        Long taskRecordId = initTaskRecord(taskConfig);
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId(REDUCT_TASKRUNNING_FORM);
        lsp.setCustomParam("calcParam", paramJson);
        lsp.setCustomParam("taskConfigId", taskConfigId);
        lsp.setCustomParam("taskRecordId", taskRecordId);
        lsp.setCustomParam("calcReportId", calcReportId);
        lsp.getOpenStyle().setShowType(ShowType.Floating);
        view.showForm(lsp);
    }

    /**
     * 计算报告（sca_calcreport）：组织、期间取自计算向导
     */
    private static Long initCalcReport(DynamicObject taskConfig, IDataModel model, String calcType) {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("sca_calcreport");
        Long id = DBServiceHelper.genGlobalLongId();
        report.set("id", id);
        report.set("taskname", taskConfig.getString("name"));
        report.set("reporttype", calcType);
        report.set("accountorg", model.getValue("org"));
        report.set("period", model.getValue("period"));
        SaveServiceHelper.save(new DynamicObject[] { report });
        return id;
    }

    /**
     * 任务记录：执行人为当前用户，步骤按任务配置分录顺序复制，第一个步骤的开始时间为任务开始时间
     */
    private static Long initTaskRecord(DynamicObject taskConfig) {
        DynamicObject taskrecord = BusinessDataServiceHelper.newDynamicObject("sca_taskrecord");
        Long id = DBServiceHelper.genGlobalLongId();
        Date startTime = new Date();
        taskrecord.set("id", id);
        taskrecord.set("taskname", taskConfig.getString("name"));
        taskrecord.set("starttime", startTime);
        taskrecord.set("time", 0);
        taskrecord.set("status", 2);
        taskrecord.set("progress", 0);
        taskrecord.set("executor", RequestContext.get().getUserId());
        taskrecord.set("nextpage", taskConfig.getString("nextentity"));
        taskrecord.set("taskconfig", taskConfig.getLong("id"));
        DynamicObjectCollection taskConfigEntrys = taskConfig.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection taskrecordEntrys = taskrecord.getDynamicObjectCollection("entryentity");
        int seq = 1;
        for (DynamicObject entry : taskConfigEntrys) {
            DynamicObject taskrecordEntry = taskrecordEntrys.addNew();
            taskrecordEntry.set("detailconfig", entry.getPkValue());
            taskrecordEntry.set("subname", entry.getString("subname"));
            taskrecordEntry.set("subnextentity", entry.getString("subnextentity"));
            taskrecordEntry.set("substatus", 1);
            if (seq == 1) {
                taskrecordEntry.set("substarttime", startTime);
            }
            taskrecordEntry.set("seq", seq++);
        }
        SaveServiceHelper.save(new DynamicObject[] { taskrecord });
        return id;
    }
}
