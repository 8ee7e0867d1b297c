/*
 * Base class for asynchronous tasks whose only input is a JSON parameter string. Every task-record
 * update goes through TaskHelper and is keyed by the taskRecordId found in that string. run
 * installs the saved request context, delegates to doTask, and then either finishes or fails the
 * record. The step, progress and finish helpers parse the record id from the parameter again on
 * every call.
 */
package kd.macc.sca.algox.task;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.algox.utils.TaskHelper;

import net.sf.json.JSONObject;

/**
 * 异步任务总类：进度页面按任务配置的类名创建子类（构造参数为任务参数 JSON），在线程池中执行 doTask。
 * 子类按任务配置的步骤顺序调用 startStep/endStep（步骤序号从 0 起）记录步骤状态和进度，
 * 最后调用 finishTask 记下结果页面参数；doTask 正常返回而任务记录未结束时视为完成。
 * doTask 抛出异常时，正在执行的步骤置为失败并记下异常信息，任务记录置为失败（状态 3），进度页面据此结束等待。
 */
public abstract class TaskRunning implements Runnable {

    private static final Log logger = LogFactory.getLog(TaskRunning.class);

    private String param;

    private RequestContext rc;

    public TaskRunning(String param) {
        this.param = param;
    }

    public void setRC(RequestContext rc) {
        this.rc = rc;
    }

    @Override
    public void run() {
        // Call setRC before run if the worker thread should carry the caller's request context.
        // Without it, the thread's current context is left unchanged.
        if (rc != null) {
            RequestContext.set(rc);
        }
        Long taskRecordId = getTaskRecordId(param);
        try {
            doTask(param);
            // A subclass that already called finishTask keeps its result page parameters. The
            // record is finished here with null parameters only when TaskHelper reports it as
            // still open.
            if (!TaskHelper.isTaskEnded(taskRecordId)) {
                TaskHelper.finishTask(taskRecordId, null);
            }
        } catch (Exception e) {
            logger.error(e);
            // String.valueOf turns a null exception message into the text "null" instead of
            // passing null on.
            TaskHelper.failTask(taskRecordId, String.valueOf(e.getMessage()));
        }
    }

    protected abstract void doTask(String param);

    protected String getParam() {
        return param;
    }

    protected Long getTaskRecordId() {
        return getTaskRecordId(param);
    }

    protected void startStep(int stepIndex) {
        TaskHelper.startStep(getTaskRecordId(), stepIndex);
    }

    protected void endStep(int stepIndex) {
        TaskHelper.endStep(getTaskRecordId(), stepIndex, null);
    }

    protected void setProgress(int progress) {
        TaskHelper.setProgress(getTaskRecordId(), progress);
    }

    protected void finishTask(String nextPagePara) {
        TaskHelper.finishTask(getTaskRecordId(), nextPagePara);
    }

    /**
     * 任务参数中的长整数；没有、空串或 "null" 时为 null
     */
    protected static Long getLong(JSONObject paramJs, String key) {
        Object value = paramJs.opt(key);
        if (value == null || "".equals(value.toString()) || "null".equals(value.toString())) {
            return null;
        }
        return Long.valueOf(value.toString());
    }

    /**
     * 任务参数中的任务记录id；没有或无法识别时为 null
     */
    protected static Long getTaskRecordId(String param) {
        try {
            JSONObject paramJs = JSONObject.fromObject(param);
            String taskRecordId = paramJs.optString("taskRecordId");
            return taskRecordId == null || taskRecordId.isEmpty() ? null : Long.valueOf(taskRecordId);
        } catch (RuntimeException e) {
            logger.error(e);
            return null;
        }
    }
}
