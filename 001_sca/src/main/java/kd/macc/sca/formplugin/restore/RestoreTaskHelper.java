/*
 * Creates and maintains sca_taskrecord rows for a running task and opens the sca_difftaskrunning
 * form that watches them. startDiffRunTask first saves a new record built from the sca_taskconfig
 * row, with one entry per config step, and then opens the form with the record id in its custom
 * parameters. While the task runs, each update method finds the newest record for the config and
 * executor by starttime, reloads it with the fields it touches, changes it and saves it. Status
 * strings in use are "2" for running, "3" for failed and "4" for done. Every update returns
 * without saving when no record is found.
 */
package kd.macc.sca.formplugin.restore;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.RestoreCalcReportHelper;
import kd.macc.sca.algox.utils.RestoreCheckHelper;
import kd.macc.sca.algox.utils.TimeUtils;

/**
 * 差异计算Helper
 */
public class RestoreTaskHelper {
    /**
     * 更新任务记录
     * @param taskId
     * @param mProgess
     * @param status
     */
    public static void upateTaskRecord(Long taskId, int mProgess, String status, Long executor) {
        // When no record exists, id 0 is used, the load finds nothing, and the method returns
        // before anything is saved.
        Long lastRecordId = getLastTaskRecordId(taskId,executor);
        QFilter filter = new QFilter("id", QCP.equals, lastRecordId);
        DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord","id,progress,time,starttime,status", new QFilter[]{filter},"starttime desc");
        if(CadEmptyUtils.isEmpty(records)){return;}
        DynamicObject record = records[0];
        // mProgess is added to the stored progress rather than replacing it, and the sum is capped
        // at 100. For example, a stored 90 plus 25 gives 100.
        long totalProgress = record.getLong("progress") + mProgess;
        if(totalProgress >= 100L){
            record.set("progress",100);
        } else{
            record.set("progress",totalProgress);
        }
        // The elapsed time is recomputed from starttime to now on every call, so it reflects the
        // latest update.
        record.set("time", TimeUtils.getSecond(record.getDate("starttime"), new Date()));
        record.set("status",status);
        SaveServiceHelper.update(record);
    }

    /**
     * Sets the status of every entry whose detailconfig equals taskDetailId; entries for other
     * steps are left as they are.
     */
    public static void upateTaskRecordEntry(Long taskId, Long taskDetailId, String status,Long executor) {
        Long lastRecordId = getLastTaskRecordId(taskId,executor);
        QFilter filter = new QFilter("id", QCP.equals, lastRecordId);
        DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord","id,progress,time,starttime,status,entryentity.detailconfig,entryentity.substatus,entryentity.substarttime,entryentity.subtime", new QFilter[]{filter},"starttime desc");
        if(CadEmptyUtils.isEmpty(records)){return;}
        DynamicObject record = records[0];
        DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entrys){
            // The Longs are compared by value through compareTo; == would compare boxed
            // references.
            if(taskDetailId.compareTo(entry.getLong("detailconfig")) != 0){
                continue;
            }
            entry.set("substatus",status);
            // substarttime is stamped only on the first move to "2", so a repeated "2" keeps the
            // original start. A later "4" stores the milliseconds elapsed since that start.
            if("2".equals(status) && entry.getDate("substarttime") == null){//标志开始的执行时间
                entry.set("substarttime",new Date());
            }
            if("4".equals(status)){//完成
                entry.set("subtime", TimeUtils.getMilliSecond(entry.getDate("substarttime"), new Date()));
            }
        }
        SaveServiceHelper.update(record);
    }

    /**
     * Stores the step's detail text and its next-page parameter (subparam) on the matching entries
     * of the newest record.
     */
    public static void upateTaskRecordEntryPara(Long taskConfigId, Long taskConfigDetailId, String detail, String nextPagePara,Long executor) {
        Long lastRecordId = getLastTaskRecordId(taskConfigId,executor);
        QFilter filter = new QFilter("id", QCP.equals, lastRecordId);
        DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord","id,progress,time,starttime,status,entryentity.detailconfig,entryentity.substatus,entryentity.substarttime,entryentity.subtime,entryentity.detail,entryentity.subparam", new QFilter[]{filter},"starttime desc");
        if(CadEmptyUtils.isEmpty(records)){return;}
        DynamicObject record = records[0];
        DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entrys){
            if(taskConfigDetailId.compareTo(entry.getLong("detailconfig")) != 0){
                continue;
            }
            entry.set("subparam",nextPagePara);
            entry.set("detail",detail);
        }
        SaveServiceHelper.update(record);
    }

    /**
     * 更新异常信息
     * @param taskConfigId
     * @param erro
     */
    public static void updateErroToTaskRecordEntry(Long taskConfigId, Exception erro,Long executor) {
        // Nothing is written when the exception has no stack trace. The text is the cause, which
        // appends as "null" when there is none, followed by one frame per line.
        if(erro == null || erro.getStackTrace() == null || erro.getStackTrace().length < 1){return;}
        StringBuilder erroStr = new StringBuilder();
        erroStr.append(erro.getCause()).append("\n");
        for(StackTraceElement traceElement :erro.getStackTrace()){
            erroStr.append(traceElement).append("\n");
        }

        Long lastRecordId = getLastTaskRecordId(taskConfigId,executor);
        QFilter filter = new QFilter("id", QCP.equals, lastRecordId);
        DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord","id,progress,time,starttime,status,entryentity.detailconfig,entryentity.substatus,entryentity.substarttime,entryentity.subtime,entryentity.detail,entryentity.subparam,entryentity.substatus substatus", new QFilter[]{filter},"starttime desc");
        if(CadEmptyUtils.isEmpty(records)){return;}
        DynamicObject record = records[0];
        DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entrys){
            // Only entries still at running status "2" are marked failed, so steps that already
            // finished keep their status.
            if("2".equals(entry.getString("substatus"))){//当前异常的那一步
                entry.set("substatus","3");//失败
                // The detail is cut to its first 255 characters; a 1,000-character trace, for
                // example, keeps 255.
                entry.set("detail",erroStr.length() > 255 ? erroStr.substring(0,255) : erroStr.toString());//详情
            }
        }
        SaveServiceHelper.update(record);
    }

    /**
     * Returns the id of the newest record for this config and executor, ordered by starttime
     * descending. It returns 0L when there is none, which makes the callers' lookups by id come
     * back empty.
     */
    public static Long getLastTaskRecordId(Long taskConfigId,Long executor){
        QFilter filter = new QFilter("taskconfig", QCP.equals, taskConfigId);
        filter.and(new QFilter("executor",QCP.equals,executor));
        DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord","id", new QFilter[]{filter},"starttime desc");
        return CadEmptyUtils.isEmpty(records) ? 0L : records[0].getLong("id");
    }

    /**
     * Same lookup as getLastTaskRecordId, but it returns the record with id, time and nextpagepara
     * selected, or null.
     */
    public static DynamicObject getLastTaskRecord(Long taskId,Long executor){
        QFilter filter = new QFilter("taskconfig", QCP.equals, taskId);
        filter.and(new QFilter("executor",QCP.equals,executor));
        DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord","id,time,nextpagepara", new QFilter[]{filter},"starttime desc");
        return CadEmptyUtils.isEmpty(records) ? null : records[0];
    }

    /**
     * Changes only nextpagepara on the newest record. TaskRunningPlugin later passes this value to
     * the next page as custparam.
     */
    public static void upTaskRecordNextPagePara(Long taskId,Long executor,String nextPagePara){
        DynamicObject taskRecord = getLastTaskRecord(taskId, executor);
        if(taskRecord == null){return;}
        taskRecord.set("nextpagepara",nextPagePara);
        SaveServiceHelper.update(taskRecord);
    }

    /**
     * 启动任务
     * @param view
     * @param taskId
     */
    public static void startDiffRunTask(IFormView view, Long taskId,String param){
        // The record must be saved before the form opens, because TaskRunningPlugin loads it by
        // the taskRecordId passed here.
        Long taskRecordId = initCheckTaskRecord(taskId);
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("sca_difftaskrunning");
        lsp.setCustomParam("calcParam",param);
        lsp.setCustomParam("taskConfigId",taskId);
        lsp.setCustomParam("taskRecordId",taskRecordId);
        lsp.getOpenStyle().setShowType(ShowType.Floating);
        view.showForm(lsp);
    }

    /**
     * 启动任务
     * @param view
     * @param taskId
     */
    public static void startDiffRunTask(IFormView view, IDataModel model, Long taskId,String param,String taskType){
        // This overload also creates the check report and the calculation report and passes both
        // ids. TaskRunningPlugin caches them, and when calcReportId is absent it opens the check
        // report as the next page.
        Long checkReportId = RestoreCheckHelper.initDiffCheckCalcReport(param);
        Long calcReportId = RestoreCalcReportHelper.initDiffCalcReport(taskId,model,taskType);
        Long taskRecordId = initTaskRecord(taskId);
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("sca_difftaskrunning");
        lsp.setCustomParam("calcParam",param);
        lsp.setCustomParam("taskConfigId",taskId);
        lsp.setCustomParam("taskRecordId",taskRecordId);
        lsp.setCustomParam("checkReportId",checkReportId);
        lsp.setCustomParam("calcReportId",calcReportId);
        lsp.getOpenStyle().setShowType(ShowType.Floating);
        view.showForm(lsp);
    }

    /**
     * 初始化任务
     * @param taskId
     * @return
     */
    private static Long initCheckTaskRecord(Long taskId) {
        // The record copies its task name and next page (nextentity) from the config row.
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskId, "sca_taskconfig");
        DynamicObject taskrecord = BusinessDataServiceHelper.newDynamicObject("sca_taskrecord");
        // The id is generated up front so it can be returned without reading back the saved
        // object.
        Long id = DBServiceHelper.genGlobalLongId();
        Date startTime = new Date();
        taskrecord.set("id",id);
        taskrecord.set("taskname",taskConfig.getString("name"));
        taskrecord.set("starttime",startTime);
        taskrecord.set("time",0);//用时
        taskrecord.set("status",2);//正在运行
        taskrecord.set("progress",0);//百分比
        // The executor is the current user, and getLastTaskRecordId filters on it, so later
        // updates must pass this same user id to find the record.
        taskrecord.set("executor", RequestContext.get().getUserId());
        taskrecord.set("nextpage",taskConfig.getString("nextentity"));//下一个页面配置
        taskrecord.set("taskconfig",taskConfig.getLong("id"));
        //初始化记录明细
        DynamicObjectCollection taskConfigEntrys = taskConfig.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection taskrecordEntrys = taskrecord.getDynamicObjectCollection("entryentity");
        int seq = 1;
        // Entries follow the order of the config's entries, and seq counts from 1. With three
        // steps, seq runs 1, 2, 3, every entry starts at substatus 1, and only the first gets
        // substarttime equal to the record's starttime.
        for (DynamicObject entry : taskConfigEntrys){
            DynamicObject taskrecordEntry = taskrecordEntrys.addNew();
            taskrecordEntry.set("detailconfig",entry.getPkValue());//关联任务配置
            taskrecordEntry.set("subname",entry.getString("subname"));
            taskrecordEntry.set("subnextentity",entry.getString("subnextentity"));
            taskrecordEntry.set("substatus",1);
            if(seq == 1){//第一个设置计算开始时间
                taskrecordEntry.set("substarttime",startTime);
            }
            taskrecordEntry.set("seq",seq++);//顺序号
        }
        SaveServiceHelper.save(new DynamicObject[]{taskrecord});
        return id;
    }

    /**
     * 初始化任务
     * @param taskId
     * @return
     */
    private static Long initTaskRecord(Long taskId) {
        // The record gets the config's steps, as the check run's record does.
        return initCheckTaskRecord(taskId);
    }
}
