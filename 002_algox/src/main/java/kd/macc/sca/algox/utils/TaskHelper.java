/*
 * Drives background calculation tasks through a task record. The start methods save report records
 * and a task record built from the task configuration, then open a floating progress form carrying
 * their ids. The progress side calls startStep, endStep, failStep and setProgress, and finally
 * finishTask or failTask; each reloads the record by id and saves step status, progress and
 * elapsed seconds. updateStep and endTaskRecord do the same on a record the caller has already
 * loaded. Step and task status strings 2, 3 and 4 serve as running, failed and done.
 */
package kd.macc.sca.algox.utils;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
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
        // The reports and task record are saved before showForm, so the progress form receives ids
        // of stored records.
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskConfigId, "sca_taskconfig");
        Long calcReportId = initCalcReport(taskConfig, model, calcType);
        Long taskRecordId = initTaskRecord(taskConfig);
        view.showForm(taskRunningParameter(CALC_TASKRUNNING_FORM, calcParamJson, taskConfigId, taskRecordId, calcReportId));
    }

    public static void startTaskForCostReduct(IFormView view, IDataModel model, Long taskConfigId, String paramJson) {
        // The model argument is not used; this overload only forwards to the three-argument
        // version.
        startTaskForCostReduct(view, taskConfigId, paramJson);
    }

    /**
     * 成本还原计算：新建任务记录、合法性检查报告（sca_reductreport，billtype 1）和还原计算报告（billtype 2）
     */
    public static void startTaskForCostReduct(IFormView view, Long taskConfigId, String paramJson) {
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskConfigId, "sca_taskconfig");
        Long checkReportId = initReductReport(taskConfig.getString("name"), "1");
        Long calcReportId = initReductReport(taskConfig.getString("name"), "2");
        Long taskRecordId = initTaskRecord(taskConfig);
        FormShowParameter lsp = taskRunningParameter(REDUCT_TASKRUNNING_FORM, paramJson, taskConfigId, taskRecordId, calcReportId);
        // Cost reduction carries the check report id in addition to the calculation report id.
        lsp.setCustomParam("checkReportId", checkReportId);
        view.showForm(lsp);
    }

    /**
     * 任务进度页面（浮动打开）的参数：计算参数、任务配置、任务记录和计算报告的id
     */
    private static FormShowParameter taskRunningParameter(String formId, String paramJson, Long taskConfigId, Long taskRecordId, Long calcReportId) {
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId(formId);
        lsp.setCustomParam("calcParam", paramJson);
        lsp.setCustomParam("taskConfigId", taskConfigId);
        lsp.setCustomParam("taskRecordId", taskRecordId);
        lsp.setCustomParam("calcReportId", calcReportId);
        lsp.getOpenStyle().setShowType(ShowType.Floating);
        return lsp;
    }

    private static Long initReductReport(String taskName, String billType) {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("sca_reductreport");
        Long id = DBServiceHelper.genGlobalLongId();
        report.set("id", id);
        report.set("taskname", taskName);
        report.set("billtype", billType);
        report.set("usetime", 0L);
        SaveServiceHelper.save(new DynamicObject[] { report });
        return id;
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
        // The org value goes into accountorg; the wizard's cost account is not written to this
        // report.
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
        // Steps are numbered from 1 in seq, while the step methods address them by a 0-based index
        // into the same entry order.
        int seq = 1;
        for (DynamicObject entry : taskConfigEntrys) {
            DynamicObject taskrecordEntry = taskrecordEntrys.addNew();
            taskrecordEntry.set("detailconfig", entry.getPkValue());
            taskrecordEntry.set("subname", entry.getString("subname"));
            taskrecordEntry.set("subnextentity", entry.getString("subnextentity"));
            // Every step starts with substatus 1, and only the first step gets the task start
            // time; later steps get their start time when they are first updated.
            taskrecordEntry.set("substatus", 1);
            if (seq == 1) {
                taskrecordEntry.set("substarttime", startTime);
            }
            taskrecordEntry.set("seq", seq++);
        }
        SaveServiceHelper.save(new DynamicObject[] { taskrecord });
        return id;
    }

    /**
     * 步骤开始执行（步骤序号从 0 起，按任务配置分录顺序）：步骤状态 2，记下开始时间；任务记录状态 2
     */
    public static void startStep(Long taskRecordId, int stepIndex) {
        // Calling startStep first fixes the step's start time; for any step but the first, an
        // endStep without it sets the start to now and records 0 ms.
        updateRecord(taskRecordId, stepIndex, "2", null, null);
    }

    /**
     * 步骤执行完成：步骤状态 4，记下用时；进度为已完成步骤数占全部步骤的百分比（全部完成前最多 99）
     */
    public static void endStep(Long taskRecordId, int stepIndex, String detail) {
        // Example: with 4 steps, progress is 50 once two steps have ended and 99 once all four
        // have, since only finishTask sets 100.
        updateRecord(taskRecordId, stepIndex, "4", detail, null);
    }

    /**
     * 步骤执行失败：步骤状态 3，记下详情；任务记录在 finishTask 时置为失败
     */
    public static void failStep(Long taskRecordId, int stepIndex, String detail) {
        updateRecord(taskRecordId, stepIndex, "3", detail, null);
    }

    /**
     * 更新任务进度（0 到 99），步骤状态不变
     */
    public static void setProgress(Long taskRecordId, int progress) {
        // Clamped to 0..99, so 150 gives 99 and -5 gives 0. Index -1 and a null status leave every
        // step untouched, while the task status and time are still refreshed.
        updateRecord(taskRecordId, -1, null, null, Math.max(0, Math.min(progress, 99)));
    }

    /**
     * 任务完成：未结束的步骤置为完成，任务记录状态 4、进度 100，记下结果页面参数；有步骤失败时其后的步骤不再执行，保持未开始，任务记录状态 3
     */
    public static void finishTask(Long taskRecordId, String nextPagePara) {
        DynamicObject record = loadRecord(taskRecordId);
        if (record == null) {
            return;
        }
        Date now = new Date();
        boolean failed = false;
        for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
            String subStatus = entry.getString("substatus");
            // failed latches at the first step in status 3, so that step and all steps after it
            // keep their status, while earlier unfinished steps are closed as done.
            failed = failed || "3".equals(subStatus);
            // Example: steps 4, 2, 3, 1 become 4, 4, 3, 1, and the task ends in status 3.
            if (!failed && !"4".equals(subStatus)) {
                entry.set("substatus", "4");
                // A step with no start time gets 0 ms, because now is used for both ends.
                entry.set("subtime", TimeUtils.getMilliSecond(entry.getDate("substarttime") == null ? now : entry.getDate("substarttime"), now));
            }
        }
        record.set("status", failed ? "3" : "4");
        // Progress goes to 100 even when the task failed.
        record.set("progress", 100);
        // A null nextPagePara keeps the stored value, unlike endTaskRecord, which writes whatever
        // it is given.
        if (nextPagePara != null) {
            record.set("nextpagepara", nextPagePara);
        }
        record.set("time", TimeUtils.getSecond(record.getDate("starttime"), now));
        SaveServiceHelper.update(record);
    }

    /**
     * 任务失败：正在执行的步骤置为失败并记下详情，任务记录状态 3
     */
    public static void failTask(Long taskRecordId, String detail) {
        DynamicObject record = loadRecord(taskRecordId);
        if (record == null) {
            return;
        }
        String text = detail == null ? "" : detail;
        // Details are cut to 255 characters, the same limit updateRecord applies.
        if (text.length() > 255) {
            text = text.substring(0, 255);
        }
        for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
            // Only steps still in status 2 are failed. If none is running, only the task status
            // and time change, and progress is left as it is.
            if ("2".equals(entry.getString("substatus"))) {
                entry.set("substatus", "3");
                entry.set("detail", text);
            }
        }
        record.set("status", "3");
        record.set("time", TimeUtils.getSecond(record.getDate("starttime"), new Date()));
        SaveServiceHelper.update(record);
    }

    /**
     * 更新已加载的任务记录的步骤并保存：步骤状态 2 记下步骤开始时间，3、4 记下步骤用时；进度为整个任务的百分比
     */
    public static void updateStep(DynamicObject record, int stepIndex, String subStatus, int progress) {
        DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
        Date now = new Date();
        // An index past the last step skips the step update but still saves progress and time;
        // progress is stored as given, without the 0..99 clamp.
        if (entrys.size() > stepIndex) {
            DynamicObject entry = entrys.get(stepIndex);
            entry.set("substatus", subStatus);
            if ("2".equals(subStatus)) {
                // Unlike updateRecord, status 2 here always resets the start time, so restarting a
                // step restarts its timer.
                entry.set("substarttime", now);
            } else {
                entry.set("subtime", TimeUtils.getMilliSecond(entry.getDate("substarttime") == null ? now : entry.getDate("substarttime"), now));
            }
        }
        record.set("progress", progress);
        record.set("time", TimeUtils.getSecond(record.getDate("starttime"), now));
        SaveServiceHelper.update(record);
    }

    /**
     * 结束已加载的任务记录并保存：任务状态、进度 100、结果页面参数和用时
     */
    public static void endTaskRecord(DynamicObject record, String status, String nextPagePara) {
        record.set("nextpagepara", nextPagePara);
        record.set("progress", 100);
        record.set("status", status);
        record.set("time", TimeUtils.getSecond(record.getDate("starttime"), new Date()));
        SaveServiceHelper.update(record);
    }

    /**
     * 任务记录已结束（失败或完成）
     */
    public static boolean isTaskEnded(Long taskRecordId) {
        DynamicObject record = loadRecord(taskRecordId);
        // A missing record or a null id counts as ended, so a caller polling this method will
        // stop.
        return record == null || "3".equals(record.getString("status")) || "4".equals(record.getString("status"));
    }

    private static DynamicObject loadRecord(Long taskRecordId) {
        if (taskRecordId == null) {
            return null;
        }
        // Only the fields the update methods change are loaded.
        DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord",
                "id,progress,time,starttime,status,nextpagepara,entryentity.substatus,entryentity.substarttime,entryentity.subtime,entryentity.detail",
                new QFilter[] { new QFilter("id", "=", taskRecordId) });
        return records.length == 0 ? null : records[0];
    }

    /**
     * static synchronized serializes the load-modify-save only among callers in this JVM.
     */
    private static synchronized void updateRecord(Long taskRecordId, int stepIndex, String subStatus, String detail, Integer progress) {
        DynamicObject record = loadRecord(taskRecordId);
        if (record == null) {
            return;
        }
        Date now = new Date();
        List<DynamicObject> entrys = record.getDynamicObjectCollection("entryentity");
        if (subStatus != null && stepIndex >= 0 && stepIndex < entrys.size()) {
            DynamicObject entry = entrys.get(stepIndex);
            entry.set("substatus", subStatus);
            // The start time is filled only when it is missing, so a repeated startStep keeps the
            // first start time.
            if (entry.getDate("substarttime") == null) {
                entry.set("substarttime", now);
            }
            if (!"2".equals(subStatus)) {
                entry.set("subtime", TimeUtils.getMilliSecond(entry.getDate("substarttime"), now));
            }
            if (detail != null) {
                entry.set("detail", detail.length() > 255 ? detail.substring(0, 255) : detail);
            }
        }
        // Once the task is in status 3 it stays there, so later step updates cannot clear a
        // failure.
        if (!"3".equals(record.getString("status"))) {
            record.set("status", "2");
        }
        if (progress != null) {
            record.set("progress", progress);
        } else if ("4".equals(subStatus) && !entrys.isEmpty()) {
            int done = 0;
            for (DynamicObject entry : entrys) {
                if ("4".equals(entry.getString("substatus"))) {
                    done++;
                }
            }
            record.set("progress", Math.min(99, done * 100 / entrys.size()));
        }
        record.set("time", TimeUtils.getSecond(record.getDate("starttime"), now));
        SaveServiceHelper.update(record);
    }
}
