/*
 * Shows progress for an asynchronous task and, when the task ends, opens the page the task record
 * names. beforeBindData calls start, which copies the ids from the show parameters into the page
 * cache, builds the task JSON and starts the progress bar. start then instantiates the task class
 * configured in sca_taskconfig by reflection and runs it on a shared pool. The progress bar
 * repeatedly fires onProgress, which reloads the sca_taskrecord row by the cached id, updates the
 * bar and the step display through buildRunningParam, and at the end closes this view and calls
 * nextpage. The page cache is the state these calls share, so start has to run before any record
 * is loaded.
 */
package kd.macc.sca.formplugin.calc;

import java.lang.reflect.Constructor;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.task.TaskRunning;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 任务执行显示单据
 * TaskRunning;     异步任务总类
 * CheckTask;       合法性检查任务类
 *
 */
public class TaskRunningEditPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log logger = LogFactory.getLog(TaskRunningEditPlugin.class);
    /**
     * Used when no sca_taskconfig row matches taskConfigId.
     */
    private static final String CHECKTASK_CLASS = "kd.macc.sca.algox.task.CheckTask";//合法性检查任务类
    private static final String CALC_PROGRESSBAR = "progressbarap";
    private static int MAX_Threads = 3;
    /**
     * Static, so all instances of this plugin share these three threads for their tasks.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("calc_TaskRunningEditPlugin_ThreadPool", MAX_Threads);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = (ProgressBar) getView().getControl(CALC_PROGRESSBAR);
        // Registers onProgress as the polling callback; without it the bar would run but never
        // read the task record.
        progressBar.addProgressListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        try {
            String runningParaJS = getView().getFormShowParameter().getCustomParam("calcParam").toString();
            String taskConfigId = getView().getFormShowParameter().getCustomParam("taskConfigId").toString();

            // start must run first: it puts taskRecordId into the page cache that the next line
            // reads.
            start(runningParaJS, taskConfigId);

            String taskReocrdId = getPageCache().get("taskRecordId");
            DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskReocrdId), "sca_taskrecord");
            // Draws the step display once before the first progress event arrives.
            buildRunningParam(taskRecord);
        } catch (Exception ex) {
            logger.error(ex);
            // The error is logged and rethrown, so form loading still fails.
            throw ex;
        }
    }

    @Override
    public void onProgress(ProgressEvent paramProgressEvent) {
        String taskReocrdId = getPageCache().get("taskRecordId");
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskReocrdId), "sca_taskrecord");
        // Progress comes from the stored record, which the task on the pool writes; nothing is
        // computed here.
        paramProgressEvent.setProgress(taskRecord.getInt("progress"));
        buildRunningParam(taskRecord);
        int progress = taskRecord.getInt("progress");
        // Record status "3" or "4", or progress of 100 or more, ends the polling; for example
        // status "2" with progress 100 still closes this view and opens the next page.
        if ("3".equals(taskRecord.getString("status")) || "4".equals(taskRecord.getString("status")) || progress >= 100) {
            getView().close();
            nextpage(taskRecord);
        }
    }

    private void start(String runningParaJS, String taskConfigId) {

        try {
            logger.error("TaskRunning_start");
            String taskRecordId = getView().getFormShowParameter().getCustomParam("taskRecordId").toString();
            String taskParam = getView().getFormShowParameter().getCustomParam("calcParam").toString();
            Object calcReportId = getView().getFormShowParameter().getCustomParam("calcReportId");
            Object checkReportId = getView().getFormShowParameter().getCustomParam("checkReportId");

            // Cached so later requests for this view, in onProgress and nextpage, can still reach
            // these ids.
            getPageCache().put("taskRecordId", taskRecordId);
            getPageCache().put("taskConfigId", taskConfigId);
            if (calcReportId != null) getPageCache().put("calcReportId", calcReportId.toString());
            if (checkReportId != null) getPageCache().put("checkReportId", checkReportId.toString());

            JSONObject taskParamJs = JSONObject.fromObject(taskParam);
            // The running task receives the caller's calcParam JSON plus the record id, both
            // report ids and the app id.
            taskParamJs.accumulate("taskRecordId", taskRecordId);
            taskParamJs.accumulate("calcReportId", calcReportId);
            taskParamJs.accumulate("checkReportId", checkReportId);
            taskParamJs.accumulate("appNum", getView().getFormShowParameter().getAppId());

            ProgressBar progressBar = (ProgressBar) getView().getControl(CALC_PROGRESSBAR);
            progressBar.setPercent(0, ResManager.loadKDString("开始执行 ...", "TaskRunningEditPlugin_0", "macc-sca-form"));
            // Starting the bar begins the progress events that drive onProgress.
            progressBar.start();

            QFilter filter = new QFilter("id", "=", Long.parseLong(taskConfigId));
            DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle("sca_taskconfig", "class", new QFilter[]{filter});
            // No config row falls back to CHECKTASK_CLASS; a row with an empty class stops the bar
            // and closes the view without running anything.
            String classpath = taskConfig == null ? CHECKTASK_CLASS : taskConfig.getString("class");
            if (CadEmptyUtils.isEmpty(classpath)) {
                logger.error("TaskRunning_classpath is empty");
                // Nothing is scheduled here, so the progress bar started above is stopped and the
                // view is closed.
                progressBar.stop();
                getView().close();
                return;
            }
            logger.error("TaskRunning_classpath_" + classpath);

            // The class must be a TaskRunning with a constructor taking one String; any failure
            // here reaches the catch below, which stops the bar and closes the view.
            Class<?> doClass = Class.forName(classpath);
            Constructor<?> con = doClass.getDeclaredConstructor(String.class);
            TaskRunning taskRunning = (TaskRunning) con.newInstance(taskParamJs.toString());

            // The task runs on a pool thread, so it is handed this request's context explicitly.
            taskRunning.setRC(RequestContext.get());
            threadPool.execute(taskRunning);
        } catch (Exception e) {
            logger.error("TaskRunning_" + e.getMessage());
            logger.error(e);
            ((ProgressBar) getView().getControl(CALC_PROGRESSBAR)).stop();
            getView().close();
        }
    }

    private void buildRunningParam(DynamicObject taskRecord) {

        String taskname = taskRecord.getString("taskname");
        // Statuses "3" and "4" count as done and "2" as running; the loop stops at the first
        // running step, so that step and all after it are left out of taskDetailInfos. For example
        // statuses 3, 3, 2, 1 give doneStep 2, totalStep 4, two detail entries and the third
        // step's name as doingStep.
        int doneStep = 0;//完成的步骤
        // Stays the localized default when no step has status "2".
        String doingStep = ResManager.loadKDString("执行中", "TaskRunningEditPlugin_1", "macc-sca-form");
        DynamicObjectCollection taskRecordEntrys = taskRecord.getDynamicObjectCollection("entryentity");
        JSONArray taskDetailInfos = new JSONArray();
        for (DynamicObject entry : taskRecordEntrys) {
            JSONObject taskDetailInfo = new JSONObject();
            taskDetailInfo.accumulate("status", entry.get("substatus"));
            taskDetailInfo.accumulate("name", entry.get("subname"));
            if ("3".equals(entry.getString("substatus")) || "4".equals(entry.getString("substatus")))
                doneStep++;
            if ("2".equals(entry.getString("substatus"))) {
                doingStep = entry.getString("subname");
                break;
            }
            taskDetailInfos.add(taskDetailInfo);
        }

        CustomControl taskRunningUI = getView().getControl("tasksteps");
        JSONObject taskRunningUIPara = new JSONObject();
        taskRunningUIPara.accumulate("doneStep", doneStep);
        taskRunningUIPara.accumulate("totalStep", taskRecordEntrys.size());
        taskRunningUIPara.accumulate("doingStep", doingStep);
        taskRunningUIPara.accumulate("taskname", taskname);
        taskRunningUIPara.accumulate("taskDetailInfos", taskDetailInfos.toString());

        // The tasksteps custom control receives one JSON string, with taskDetailInfos nested
        // inside it as a string.
        taskRunningUI.setData(taskRunningUIPara.toString());

        //返回标题进度
        Label currstep = getView().getControl("currsteplab");
        // Counts and step name are joined with no separator, so the example above shows 2/4
        // followed directly by the third step's name.
        currstep.setText(doneStep + "/" + taskRecordEntrys.size() + doingStep);
    }

    private void nextpage(DynamicObject taskRecord) {//进入下一页

        // The next page's entity type picks the parameter class: bill forms get a
        // BillShowParameter, all others a plain FormShowParameter.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(taskRecord.getString("nextpage"));
        FormShowParameter lsp = null;
        if (mainEntityType instanceof BillEntityType)
            lsp = new BillShowParameter();
        else
            lsp = new FormShowParameter();

        String nextpagePara = taskRecord.getString("nextpagepara");
        CalcDataArgs calcDataArgs = null;
        // With nextpagepara present, the caption is built from the CalcDataArgs finish-page title;
        // otherwise the task name is used.
        if (StringUtils.isNotEmpty(nextpagePara)) {
            calcDataArgs = SerializationUtils.fromJsonString(nextpagePara, CalcDataArgs.class);
            lsp.setCaption(String.format(ResManager.loadKDString("%s报告", "TaskRunningEditPlugin_3", "macc-sca-form"), calcDataArgs.getFinishPageTitle()));
        } else
            lsp.setCaption(taskRecord.getString("taskname"));

        String calcRecordId = getPageCache().get("calcReportId");
        String checkReportId = getPageCache().get("checkReportId");

        lsp.setFormId(taskRecord.getString("nextpage"));
        // custparam carries the raw nextpagepara JSON, which may be null or empty.
        lsp.setCustomParam("custparam", nextpagePara);
        lsp.setCustomParam("calcrecordid", calcRecordId);
        // Without a cached calcReportId, the next page opens on the check report record; this cast
        // requires the next page to be a bill form.
        if (calcRecordId == null) ((BillShowParameter) lsp).setPkId(checkReportId);

        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(lsp);
    }

}
