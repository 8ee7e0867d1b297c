/*
 * Drives the waiting page for actual cost reduction calculation. On binding, start caches the ids
 * and builds the task JSON. It then resolves the task class from sca_taskconfig, falling back to
 * the check task class when no config row exists, and submits a reflectively created TaskRunning
 * to a shared static pool. The progress bar calls onProgress, which reloads sca_taskrecord,
 * updates the percentage and the step display, and, once the task finishes, closes the page and
 * opens the next page. Confirming Cancel only closes the view; nothing in this class stops the
 * submitted task.
 */
package kd.macc.sca.formplugin.costreduction;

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
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.macc.sca.algox.task.TaskRunning;
import kd.macc.sca.algox.utils.CadEmptyUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 *实际成本还原计算的等待页面
 */
public class FactCostReductTaskRunningPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log logger = LogFactory.getLog(FactCostReductTaskRunningPlugin.class);
    private static final String RUN_PROGRESSBARAP = "reductprogressbarap";
    /**
     * The pool is static, so every instance of this page in the process shares these three worker
     * threads.
     */
    private static int MAX_Threads = 3;
    private static ThreadPool reductthreadPool = ThreadPools.newFixedThreadPool("calc_FactCostReductTaskRunningPlugin_ThreadPool", MAX_Threads);
    /**
     * Used when no sca_taskconfig row matches the given id.
     */
    private static final String CHECKTASK_CLASS = "kd.macc.sca.algox.costrec.ReductCheckTask";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here is what makes the progress bar call onProgress. The cancel click
        // listener is needed for beforeClick to intercept that button.
        ProgressBar progressbar = this.getControl(RUN_PROGRESSBARAP);
        progressbar.addProgressListener(this);
        Button cancel = this.getControl("cancel");
        cancel.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // taskConfigId and taskRecordId must be present, because calling toString on a missing
        // param throws.
        String runningParaJS = (String) showParameter.getCustomParam("calcParam");
        String taskConfigId = showParameter.getCustomParam("taskConfigId").toString();
        String taskReocrdId = showParameter.getCustomParam("taskRecordId").toString();
        // start must run before any progress callback, since it puts taskRecordId into the page
        // cache that onProgress reads.
        start(runningParaJS, taskConfigId, taskReocrdId);
        //初始化界面步骤信息
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskReocrdId),
                "sca_taskrecord");
        buildRunningParam(taskRecord);
    }

    @Override
    public void onProgress(ProgressEvent paramProgressEvent) {
        // Uses the id cached by start; the record is reloaded on every tick to pick up progress
        // written by the running task.
        String taskReocrdId = getPageCache().get("taskRecordId");
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskReocrdId),
                "sca_taskrecord");
        paramProgressEvent.setProgress(taskRecord.getInt("progress"));
        buildRunningParam(taskRecord);
        int progress = taskRecord.getInt("progress");
        // Status "3" or "4", or progress of at least 100, counts as finished; buildRunningParam
        // treats the same two sub-statuses as done steps.
        if ("3".equals(taskRecord.getString("status"))
                || "4".equals(taskRecord.getString("status"))
                || progress >=100) {
            this.getView().close();
            nextpage(taskRecord);
        }

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String itemKey = ((Control) evt.getSource()).getKey();
        // The cancel click is itself cancelled, and the page closes only if the user confirms in
        // confirmCallBack.
        if ("cancel".equals(itemKey)) {
            this.getView().showConfirm(ResManager.loadKDString("转后台计算后需要在成本还原计算报告中查询计算结果，是否继续？",
                    "FactCostReductTaskRunningPlugin_0", "macc-sca-form", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener( "sca_costredtaskrunning-close"));
            evt.setCancel(true);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("sca_costredtaskrunning-close".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Any answer other than Yes leaves the waiting page open.
            if (MessageBoxResult.Yes.getValue() == result.getValue()) {
                this.getView().close();
            }
        }
    }

    /**
     * @param taskParam 计算参数
     * @param taskConfigId 任务配置id
     * @param taskRecordId 任务记录id
     */
    private void start(String taskParam, String taskConfigId, String taskRecordId) {
    	Object calcReportId = this.getView().getFormShowParameter().getCustomParam("calcReportId");
    	Object checkReportId = this.getView().getFormShowParameter().getCustomParam("checkReportId");
    	// These cached values are read again by onProgress and nextpage.
    	getPageCache().put("taskRecordId", taskRecordId);
    	getPageCache().put("taskConfigId", taskConfigId);
    	if(calcReportId != null)
    		getPageCache().put("calcReportId", calcReportId.toString());
    	if(checkReportId != null)
    	getPageCache().put("checkReportId", checkReportId.toString());
    	JSONObject taskParamJs = JSONObject.fromObject(taskParam);
    	// With net.sf.json, accumulate on a key that calcParam already contains turns that value
    	// into an array instead of replacing it.
    	taskParamJs.accumulate("taskRecordId", taskRecordId);
    	taskParamJs.accumulate("calcReportId", calcReportId);
    	taskParamJs.accumulate("checkReportId", checkReportId);
    	taskParamJs.accumulate("appNum", this.getView().getFormShowParameter().getAppId());
        QFilter filter = new QFilter("id", "=", Long.parseLong(taskConfigId));
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle("sca_taskconfig", "class", new QFilter[] {filter });
        ProgressBar progressBar = this.getView().getControl(RUN_PROGRESSBARAP);
        progressBar.setPercent(0, ResManager.loadKDString("开始执行 ...", "FactCostReductTaskRunningPlugin_1", "macc-sca-form", new Object[0]));
        progressBar.start();
        // An empty class name submits no task, so the progress bar is stopped and the view is closed.
        String classpath = taskConfig == null ? CHECKTASK_CLASS : taskConfig.getString("class");
        if(CadEmptyUtils.isEmpty(classpath)) {
            progressBar.stop();
            this.getView().close();
            return;
        }
        try {
            // The configured class must have a constructor taking one String and must implement
            // TaskRunning; otherwise the exception is caught below.
            Class<?> doClass = Class.forName(classpath);
            Constructor<?> con = doClass.getDeclaredConstructor(String.class);
            TaskRunning taskRunning = (TaskRunning) con.newInstance(taskParamJs.toString());
            reductthreadPool.execute(taskRunning);
        } catch (Exception e) {
            // A failed start is logged, the parent view gets an error notification (sendFormAction
            // pushes it to the parent), and the waiting page closes.
            logger.error(e);
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.showErrorNotification(ResManager.loadKDString("计算任务启动失败，请联系管理员。",
                        "FactCostReductTaskRunningPlugin_7", "macc-sca-form", new Object[0]));
                this.getView().sendFormAction(parentView);
            }
            this.getView().close();
        }
    }

    /**
     * Counts steps whose sub-status is "3" or "4" and stops at the first running step ("2"), so
     * later steps are neither counted nor listed. For example, sub-statuses [3, 3, 2, 1] give
     * doneStep 2, the third step's name as doingStep, two detail entries and totalStep 4. If no
     * step is running, every entry is listed and doingStep keeps its default text.
     */
    private void buildRunningParam(DynamicObject taskRecord) {
        String taskname = taskRecord.getString("taskname");
        int doneStep = 0;
        String doingStep = ResManager.loadKDString("执行中", "FactCostReductTaskRunningPlugin_2", "macc-sca-form", new Object[0]);
        DynamicObjectCollection taskRecordEntrys = taskRecord.getDynamicObjectCollection("entryentity");
        JSONArray taskDetailInfos = new JSONArray();
        for (DynamicObject entry : taskRecordEntrys) {
            JSONObject taskDetailInfo = new JSONObject();
            taskDetailInfo.accumulate("status", entry.get("substatus"));
            taskDetailInfo.accumulate("name", entry.get("subname"));
            if ("3".equals(entry.getString("substatus"))
                    || "4".equals(entry.getString("substatus"))) {
                doneStep++;
            } 
            if ("2".equals(entry.getString("substatus"))) {
                doingStep = entry.getString("subname");
                break;
            }
            taskDetailInfos.add(taskDetailInfo);
        }
        CustomControl taskRunningUI = this.getView().getControl("tasksteps");
        JSONObject taskRunningUIPara = new JSONObject();
        taskRunningUIPara.accumulate("doneStep", doneStep);
        taskRunningUIPara.accumulate("totalStep", taskRecordEntrys.size());
        taskRunningUIPara.accumulate("doingStep", doingStep);
        taskRunningUIPara.accumulate("taskname", taskname);
        taskRunningUIPara.accumulate("taskDetailInfos", taskDetailInfos.toString());
        taskRunningUI.setData(taskRunningUIPara.toString());
        Label currstep = this.getView().getControl("currsteplab");
        // doneStep + 1 is added as a number before "/" is appended, so the example above shows
        // "3/4" followed by the running step's name.
        currstep.setText(doneStep + 1 + "/" + taskRecordEntrys.size() + doingStep);
    }

    private void nextpage(DynamicObject taskRecord) {

        // Bill entities need a BillShowParameter so that a primary key can be set below; other
        // forms use a plain FormShowParameter.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(taskRecord.getString("nextpage"));
        FormShowParameter lsp = null;
        if (mainEntityType instanceof BillEntityType) {
            lsp = new BillShowParameter();
        } else {
            lsp = new FormShowParameter();
        }
        String calcRecordId = getPageCache().get("calcReportId");
        String checkReportId = getPageCache().get("checkReportId");
        lsp.setFormId(taskRecord.getString("nextpage"));
        lsp.setCaption(String.format(ResManager.loadKDString("%s报告", "FactCostReductTaskRunningPlugin_3", "macc-sca-form", new Object[0]), taskRecord.getString("taskname")));
        lsp.setCustomParam("custparam", taskRecord.getString("nextpagepara"));
        lsp.setCustomParam("calcrecordid", getPageCache().get("calcReportId"));
        // With no calc report id, the check report is opened instead. This needs nextpage to be a
        // bill form and a cached checkReportId, or the cast or the parse throws. This caption
        // replaces the one set above.
        if(calcRecordId == null) {
        	lsp.setCaption(ResManager.loadKDString("实际成本还原计算合法性检查报告", "FactCostReductTaskRunningPlugin_6", "macc-sca-form", new Object[0]));
        	((BillShowParameter)lsp).setPkId(Long.parseLong(checkReportId));
        }
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(lsp);
    }

}
