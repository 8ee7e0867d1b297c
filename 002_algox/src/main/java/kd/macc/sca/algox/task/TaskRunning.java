package kd.macc.sca.algox.task;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.TimeUtils;

import net.sf.json.JSONObject;

/**
 * 异步任务总类：在线程池中执行 doTask。任务抛出异常时，把参数中 taskRecordId 对应的任务记录置为失败（状态 3），
 * 正在执行的步骤也置为失败并记下异常信息，进度页面据此结束等待。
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
        if (rc != null) {
            RequestContext.set(rc);
        }
        try {
            doTask(param);
        } catch (Exception e) {
            logger.error(e);
            markTaskRecordFailed(e);
        }
    }

    protected abstract void doTask(String param);

    private void markTaskRecordFailed(Exception e) {
        Long taskRecordId = getTaskRecordId(param);
        if (taskRecordId == null) {
            return;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord",
                "id,status,time,starttime,entryentity.substatus,entryentity.detail",
                new QFilter[] { new QFilter("id", "=", taskRecordId) });
        String detail = String.valueOf(e.getMessage());
        if (detail.length() > 255) {
            detail = detail.substring(0, 255);
        }
        for (DynamicObject record : records) {
            record.set("status", "3");
            record.set("time", TimeUtils.getSecond(record.getDate("starttime"), new Date()));
            for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
                if ("2".equals(entry.getString("substatus"))) {
                    entry.set("substatus", "3");
                    entry.set("detail", detail);
                }
            }
            SaveServiceHelper.update(record);
        }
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
