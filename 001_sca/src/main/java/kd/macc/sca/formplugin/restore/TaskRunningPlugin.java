/*
 * Drives the floating form that runs a task and shows its progress. Before data binding, it caches
 * the record and report ids from the show parameters, instantiates the task class named by the
 * sca_taskconfig row with the enriched JSON, queues the task on a one-thread pool, and starts the
 * progress bar. Each progress poll reloads the sca_taskrecord, pushes progress and step
 * information to the bar, the tasksteps control and the step label, and ends the run on status "3"
 * or "4" or progress of at least 100. At that point it closes the form and opens the page named in
 * the record's nextpage. The page cache carries ids and the CloseComfirm flag between these
 * events.
 */
package kd.macc.sca.formplugin.restore;

import java.lang.reflect.Constructor;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.macc.sca.algox.task.TaskRunning;
import kd.macc.sca.algox.utils.CadEmptyUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class TaskRunningPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final String CHECKTASK_CLASS = "kd.macc.sca.formplugin.restore.RestoreCheckTask";
    private static final Log logger = LogFactory.getLog(TaskRunningPlugin.class);
    private final static String RUN_PROGRESSBARAP = "diffprogressbarap";
    private static final String CANCEL = "cancel";

    /**
     * The pool is static and has one thread, so within one process the tasks started from these
     * forms run one at a time in submission order.
     */
    private static ThreadPool diffthreadPool = ThreadPools.newFixedThreadPool(RUN_PROGRESSBARAP, 1);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here sends the bar's progress polls to onProgress.
        ProgressBar progressBar = this.getView().getControl(RUN_PROGRESSBARAP);
        progressBar.addProgressListener(this);
        Button cancelBtn = this.getView().getControl(CANCEL);
        cancelBtn.addClickListener(this);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The CloseComfirm flag is set after a confirmed Yes or by onProgress when the run ends,
        // so those closes skip the prompt. Any other close is cancelled and the user is asked
        // first.
        Object obj = this.getView().getPageCache().get("CloseComfirm");
        if(obj == null){
            //窗口关闭确认
            this.getView().showConfirm(ResManager.loadKDString("关闭界面后需要在差异分摊计算报告中查询计算结果，是否继续？", "TaskRunningPlugin_0", "macc-sca-form", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("sca_restoretaskrunning-close"));
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if("sca_restoretaskrunning-close".equals(callBackId)){
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Only Yes proceeds. The flag is set before close() so that beforeClosed lets this
            // second close through.
            if(MessageBoxResult.Yes.getValue() == result.getValue()){
                this.getView().getPageCache().put("CloseComfirm", "Yes");
                this.getView().close();
            }
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // start must run before the record is read here, because start is what puts taskRecordId
        // into the page cache.
        String runningParaJS = this.getView().getFormShowParameter().getCustomParam("calcParam").toString();
        String taskConfigId = this.getView().getFormShowParameter().getCustomParam("taskConfigId").toString();
        this.start(runningParaJS,taskConfigId);
        // 初始化数据
        String taskReocrdId = getPageCache().get("taskRecordId");
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskReocrdId), "sca_taskrecord");
        buildRunningParam(taskRecord);
    }

    public void onProgress(ProgressEvent paramProgressEvent) {
        String taskReocrdId = getPageCache().get("taskRecordId");
        // Each poll reloads the record from the database, because the task thread writes progress
        // and step statuses there.
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskReocrdId), "sca_taskrecord");
        paramProgressEvent.setProgress(taskRecord.getInt("progress"));
        buildRunningParam(taskRecord);
        int progress = taskRecord.getInt("progress");
        // Any one of the three conditions ends the run. The flag is set before close() so
        // beforeClosed does not prompt, and the next page is then opened.
        if(("3".equals(taskRecord.getString("status")))//失败了
                || "4".equals(taskRecord.getString("status"))//成功
                || (progress >= 100)) {
            this.getView().getPageCache().put("CloseComfirm", "Yes");
            this.getView().close();
            nextpage(taskRecord);
        }
    }

    /**
     * 开始任务
     * @param taskParam
     * @param taskConfigId
     */
    private void start(String taskParam, String taskConfigId) {
        // taskRecordId is required. The two report ids are passed only by the startDiffRunTask
        // overload that creates reports, so they can be null here.
        String taskRecordId = this.getView().getFormShowParameter().getCustomParam("taskRecordId").toString();
        Object calcReportId = this.getView().getFormShowParameter().getCustomParam("calcReportId");
        Object checkReportId = this.getView().getFormShowParameter().getCustomParam("checkReportId");
        getPageCache().put("taskRecordId", taskRecordId);
        getPageCache().put("taskConfigId", taskConfigId);
        if(calcReportId != null) {
            getPageCache().put("calcReportId",calcReportId.toString());
        }
        if(checkReportId != null) {
            getPageCache().put("checkReportId",checkReportId.toString());
        }
        // The task receives the record id, the report ids and the app id inside its JSON
        // parameter, which lets it locate the record it has to update.
        JSONObject taskParamJs = JSONObject.fromObject(taskParam);
        taskParamJs.accumulate("taskRecordId",taskRecordId);
        taskParamJs.accumulate("calcReportId",calcReportId);
        taskParamJs.accumulate("checkReportId",checkReportId);
        taskParamJs.accumulate("appNum", this.getView().getFormShowParameter().getAppId());
        QFilter filter = new QFilter("id", QCP.equals, Long.parseLong(taskConfigId));
        // Only the class field of the config is loaded; when the config is not found, taskConfig
        // is null.
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle("sca_taskconfig","class", new QFilter[]{filter});
        ProgressBar progressBar = this.getView().getControl(RUN_PROGRESSBARAP);
        progressBar.setPercent(0, ResManager.loadKDString(
                "开始执行 ...", "TaskRunningPlugin_1", "macc-sca-form", new Object[0]));
        progressBar.start();
        // With no config row, the check task is used. A config with an empty class schedules
        // nothing, so the bar is stopped and the view is closed.
        String classpath = taskConfig == null ? CHECKTASK_CLASS : taskConfig.getString("class");
        if(CadEmptyUtils.isEmpty(classpath)){
            progressBar.stop();
            this.getView().close();
            return;
        }
        try{
            Class doClass = Class.forName(classpath);
            // The class must extend TaskRunning and declare a constructor taking the JSON string.
            // Any failure is logged, stops the bar and is shown to the user.
            Constructor con = doClass.getDeclaredConstructor(String.class);
            TaskRunning taskRunning = (TaskRunning)con.newInstance(taskParamJs.toString());
            // The task runs on the pool thread and this method returns at once. Progress is seen
            // only through the bar's polling of the record.
            diffthreadPool.execute(taskRunning);
        } catch (Exception e){
            logger.error(e);
            progressBar.stop();
            this.getView().showErrorNotification(ResManager.loadKDString("任务启动失败", "TaskRunningPlugin_7", "macc-sca-form", new Object[0]));
        }
    }

    /**
     * 准备运行时参数
     */
    private void buildRunningParam(DynamicObject taskRecord) {
        // Walks the steps in order, counting steps at "3" or "4" as done, and stops at the first
        // step at "2", taking its name as the current step. That step and all later ones are left
        // out of taskDetailInfos. For example, statuses 4, 4, 2, 1 give doneStep 2, the third
        // step's name as doingStep, and two detail entries. With no step at "2", doingStep keeps
        // the localized default text.
        String taskname = taskRecord.getString("taskname");
        int doneStep = 0;
        String doingStep = ResManager.loadKDString("执行中", "TaskRunningPlugin_2", "macc-sca-form", new Object[0]);
        DynamicObjectCollection taskRecordEntrys = taskRecord.getDynamicObjectCollection("entryentity");
        JSONArray taskDetailInfos = new JSONArray();
        for (DynamicObject entry : taskRecordEntrys){
            JSONObject taskDetailInfo = new JSONObject();
            taskDetailInfo.accumulate("status",entry.get("substatus"));
            taskDetailInfo.accumulate("name",entry.get("subname"));
            if("3".equals(entry.getString("substatus"))
                    || "4".equals(entry.getString("substatus"))){
                doneStep++;
            }
            if("2".equals(entry.getString("substatus"))){
                doingStep = entry.getString("subname");
                break;
            }
            taskDetailInfos.add(taskDetailInfo);
        }
        CustomControl taskRunningUI = this.getView().getControl("tasksteps");
        JSONObject taskRunningUIPara = new JSONObject();
        taskRunningUIPara.accumulate("doneStep",doneStep);
        taskRunningUIPara.accumulate("totalStep",taskRecordEntrys.size());
        taskRunningUIPara.accumulate("doingStep",doingStep);
        taskRunningUIPara.accumulate("taskname",taskname);
        taskRunningUIPara.accumulate("taskDetailInfos", taskDetailInfos.toString());
        taskRunningUI.setData(taskRunningUIPara.toString());
        Label currstep = this.getView().getControl("currsteplab");
        // The label shows done and total steps followed directly by the current step, such as
        // "2/4" joined to the step name.
        currstep.setText(doneStep + "/" +taskRecordEntrys.size() + doingStep);
    }

    private void nextpage(DynamicObject taskRecord) {
        // The form id comes from the record's nextpage, which was copied from the config's
        // nextentity. A bill entity type needs a BillShowParameter so that a primary key can be
        // set.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(taskRecord.getString("nextpage"));
        FormShowParameter lsp = null;
        if (mainEntityType instanceof BillEntityType){
            lsp = new BillShowParameter();
        }else {
            lsp = new FormShowParameter();
        }
        String calcRecordId = getPageCache().get("calcReportId");
        String checkReportId = getPageCache().get("checkReportId");
        lsp.setFormId(taskRecord.getString("nextpage"));
        lsp.setCaption(String.format(ResManager.loadKDString("%s报告","TaskRunningPlugin_3", "macc-sca-form", new Object[0]),taskRecord.getString("taskname")));
        // custparam carries the nextpagepara that the task stored through
        // upTaskRecordNextPagePara.
        lsp.setCustomParam("custparam",taskRecord.getString("nextpagepara"));
        lsp.setCustomParam("calcrecordid",getPageCache().get("calcReportId"));
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // With no calcReportId, as in the check-only launch, the next page is shown as the check
        // report and opened on the cached checkReportId.
        if(calcRecordId == null){//检查页面
            lsp.setCaption(ResManager.loadKDString("差异分摊计算合法性检查报告", "TaskRunningPlugin_6", "macc-sca-form", new Object[0]));
            ((BillShowParameter)lsp).setPkId(Long.parseLong(checkReportId));
        }
        getView().showForm(lsp);
    }
}
