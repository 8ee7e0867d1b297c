/*
 * Runs the difference allocation as a background task. doTask turns the JSON parameter into
 * DiffCalcDataArgs and runs the engine's legality check; only when that passes does it run the
 * allocation itself. Between phases it reloads the task record and advances step 0 and then step
 * 1, each with a status and an overall progress figure. At the end one JSON string is built and
 * written both to the calc report and to the finished task record. The finally block releases the
 * "diffcalc" mutex for the cost account even when a phase throws.
 */
package kd.macc.sca.algox.restore;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcResult;
import kd.macc.sca.algox.task.TaskRunning;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.CalcMutexHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

import net.sf.json.JSONObject;

/**
 * 差异分摊计算任务（任务配置 DIFFCALC 的任务类）：第一步合法性检查，通过后第二步差异分摊计算。
 * 进度、步骤状态写入任务记录，结果参数写入任务记录的下一页面参数和计算报告；结束时释放向导加的差异分摊互斥锁。
 */
public class DiffCalcTask extends TaskRunning {

    private static final Log logger = LogFactory.getLog(DiffCalcTask.class);

    public DiffCalcTask(String param) {
        super(param);
    }

    /**
     * Steps run in a fixed order: record setup, check, then calc only when the check passed, then
     * report and record finish; the step-1 entry id is put on args before the calc so code handed
     * args can reach that entry.
     */
    @Override
    protected void doTask(String param) {
        JSONObject paramJs = JSONObject.fromObject(param);
        DiffCalcDataArgs args = new DiffCalcDataArgs();
        args.setOrgId(getLong(paramJs, "org"));
        args.setCostaccountId(getLong(paramJs, "costaccount"));
        args.setPeriodId(getLong(paramJs, "period"));
        args.setCurrencyId(getLong(paramJs, "currencyId"));
        args.setTaskRecordId(getLong(paramJs, "taskRecordId"));
        args.setCalcReportId(getLong(paramJs, "calcReportId"));
        args.setCheckReportId(getLong(paramJs, "checkReportId"));
        args.setAppNum(paramJs.optString("appNum"));
        // Taken before record setup, so the reported time covers setup, the check, the calc and
        // nothing after.
        Date startTime = new Date();
        try {
            // May be null when there is no task record id or no such record; every step helper
            // below then does nothing, but the check and the calc still run.
            DynamicObject taskRecord = initTaskRecordSteps(args.getTaskRecordId());
            DiffCalcEngine engine = new DiffCalcEngine();
            // Step 0 goes to "2" at 10% before the check, then to "4" if the check passed or "3"
            // if it did not, at 50%.
            updateStep(taskRecord, 0, "2", 10);
            DiffCalcResult checkResult = engine.diffCalcCheck(args);
            logger.info("差异分摊-合法性检查结果：{}", checkResult);
            updateStep(taskRecord, 0, checkResult.isSuccess() ? "4" : "3", 50);
            // Stays null when the check fails; buildNextPagePara then sets calcError and leaves
            // the success and fail counts unset.
            DiffCalcResult calcResult = null;
            if (checkResult.isSuccess()) {
                // Null when the record is missing or has fewer than two step entries.
                args.setTaskEntryId(getStepId(taskRecord, 1));
                updateStep(taskRecord, 1, "2", 60);
                calcResult = engine.diffCalc(args);
                logger.info("差异分摊-计算结果：{}", calcResult);
                // Any failed cost center marks the step "3", even if others succeeded; e.g. 5
                // succeeded and 1 failed gives "3".
                updateStep(taskRecord, 1, calcResult.getFailCcCount() > 0 ? "3" : "4", 90);
            }
            long time = TimeUtils.getSecond(startTime, new Date());
            String nextPagePara = buildNextPagePara(args, checkResult, calcResult, time);
            updateCalcReport(args, nextPagePara, checkResult, time);
            // The && short-circuits, so getFailCcCount is only read when the check passed and
            // calcResult is set; "4" needs both a passed check and zero failed cost centers.
            finishTaskRecord(taskRecord, checkResult.isSuccess() && calcResult.getFailCcCount() <= 0 ? "4" : "3", nextPagePara);
        } finally {
            // Skipped when no cost account id was parsed, since the mutex is keyed by that id.
            if (args.getCostaccountId() != null) {
                CalcMutexHelper.releaseXMutex("diffcalc", args.getCostaccountId());
            }
        }
    }

    /**
     * 任务记录没有步骤时，按任务配置的分录补上步骤
     */
    private DynamicObject initTaskRecordSteps(Long taskRecordId) {
        if (taskRecordId == null) {
            return null;
        }
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(taskRecordId, "sca_taskrecord");
        if (taskRecord == null) {
            return null;
        }
        DynamicObjectCollection entrys = taskRecord.getDynamicObjectCollection("entryentity");
        DynamicObject taskConfig = taskRecord.getDynamicObject("taskconfig");
        // Steps are created only when the record has none, so running the task again on the same
        // record does not add a second set.
        if (entrys.isEmpty() && taskConfig != null) {
            // The referenced config is reloaded in full before its entries are read.
            taskConfig = BusinessDataServiceHelper.loadSingle(taskConfig.getPkValue(), "sca_taskconfig");
            int seq = 1;
            for (DynamicObject configEntry : taskConfig.getDynamicObjectCollection("entryentity")) {
                DynamicObject entry = entrys.addNew();
                entry.set("detailconfig", configEntry.getPkValue());
                entry.set("subname", configEntry.getString("subname"));
                entry.set("subnextentity", configEntry.getString("subnextentity"));
                entry.set("substatus", "1");
                // seq counts from 1 in the config's entry order, which is the order getStepId
                // indexes by.
                entry.set("seq", seq++);
            }
            SaveServiceHelper.save(new DynamicObject[] { taskRecord });
            // Reloaded after saving so the returned record reflects the stored entries that
            // getStepId and updateStep use.
            taskRecord = BusinessDataServiceHelper.loadSingle(taskRecordId, "sca_taskrecord");
        }
        return taskRecord;
    }

    private Long getStepId(DynamicObject taskRecord, int index) {
        if (taskRecord == null) {
            return null;
        }
        DynamicObjectCollection entrys = taskRecord.getDynamicObjectCollection("entryentity");
        // The primary key comes back as Object, so it is converted through its string form; an
        // index beyond the entries gives null.
        return entrys.size() > index ? Long.valueOf(String.valueOf(entrys.get(index).getPkValue())) : null;
    }

    /**
     * 状态 2 记下步骤开始时间，3、4 记下步骤用时；进度为整个任务的百分比
     */
    private void updateStep(DynamicObject taskRecord, int index, String status, int progress) {
        if (taskRecord != null) {
            // Reloads by primary key on every call, so the update starts from the stored record,
            // including entry changes saved during the run such as the detail text written by
            // DiffCalcHelper.insertCalcErrorInfo.
            TaskHelper.updateStep(BusinessDataServiceHelper.loadSingle(taskRecord.getPkValue(), "sca_taskrecord"), index, status, progress);
        }
    }

    private void finishTaskRecord(DynamicObject taskRecord, String status, String nextPagePara) {
        if (taskRecord != null) {
            // Reloaded for the same reason as in updateStep, so the final save keeps entry changes
            // made during the run.
            TaskHelper.endTaskRecord(BusinessDataServiceHelper.loadSingle(taskRecord.getPkValue(), "sca_taskrecord"), status, nextPagePara);
        }
    }

    /**
     * 结果页面（sca_restorecalcend）和计算报告读取的参数
     */
    private String buildNextPagePara(DiffCalcDataArgs args, DiffCalcResult checkResult, DiffCalcResult calcResult, long time) {
        // The parameter reuses CalcDataArgs, so its fields are serialized under CalcDataArgs'
        // names; the check report id goes into checkResultId.
        CalcDataArgs calcDataArgs = new CalcDataArgs();
        calcDataArgs.setOrgId(args.getOrgId());
        calcDataArgs.setCostAccountId(args.getCostaccountId());
        calcDataArgs.setPeriodId(args.getPeriodId());
        calcDataArgs.setCurrencyId(args.getCurrencyId());
        calcDataArgs.setCalcReportId(args.getCalcReportId());
        calcDataArgs.setCheckResultId(args.getCheckReportId());
        calcDataArgs.setCheckNoPassCount(checkResult.getErrorMsgs().size());
        calcDataArgs.setCheckRemaindCount(checkResult.getRemindMsgs().size());
        calcDataArgs.setTime(time);
        if (calcResult != null) {
            calcDataArgs.setSuccessCoCount(calcResult.getSuccessCoCount());
            calcDataArgs.setSuccessCcCount(calcResult.getSuccessCcCount());
            calcDataArgs.setFailCcCount(calcResult.getFailCcCount());
        }
        // True when the calc did not run or its result has error messages, since only addErrorMsg
        // clears success.
        calcDataArgs.setCalcError(calcResult == null || !calcResult.isSuccess());
        JSONObject nextPagePara = JSONObject.fromObject(SerializationUtils.toJsonString(calcDataArgs));
        // isSuccess here is the check's result, not the calc's.
        nextPagePara.put("isSuccess", checkResult.isSuccess());
        return nextPagePara.toString();
    }

    /**
     * 计算报告：第一行链接合法性检查报告，第二行链接差异分摊对数报表
     */
    private void updateCalcReport(DiffCalcDataArgs args, String nextPagePara, DiffCalcResult checkResult, long time) {
        if (CadEmptyUtils.isEmpty(args.getCalcReportId())) {
            return;
        }
        DynamicObject report = BusinessDataServiceHelper.loadSingle(args.getCalcReportId(), "sca_restore_calcreport");
        if (report == null) {
            return;
        }
        report.set("usetime", time);
        report.set("nextpagepara", nextPagePara);
        DynamicObjectCollection entrys = report.getDynamicObjectCollection("entryentity");
        // Entries are cleared and rebuilt on every run, so a rerun replaces the previous rows
        // instead of adding to them.
        entrys.clear();
        DynamicObject checkEntry = entrys.addNew();
        checkEntry.set("item", ResManager.loadKDString("合法性检查", "DiffCalcTask_0", "macc-sca-algox"));
        JSONObject checkParam = new JSONObject();
        checkParam.put("checkResultId", args.getCheckReportId());
        checkParam.put("isSuccess", checkResult.isSuccess());
        checkEntry.set("param", checkParam.toString());
        if (checkResult.isSuccess()) {
            // The second row is added only after a passed check and carries no param.
            DynamicObject diffCheckEntry = entrys.addNew();
            diffCheckEntry.set("item", ResManager.loadKDString("检查差异分摊对数报表", "DiffCalcTask_1", "macc-sca-algox"));
        }
        SaveServiceHelper.save(new DynamicObject[] { report });
    }
}
