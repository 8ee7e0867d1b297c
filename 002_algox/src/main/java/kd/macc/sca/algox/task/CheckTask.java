package kd.macc.sca.algox.task;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.CheckHelper;
import kd.macc.sca.algox.utils.TimeUtils;

import net.sf.json.JSONObject;

/**
 * 合法性检查任务：执行参数中检查配置的合法性检查，检查结果id写回下一页面参数，任务记录置为完成
 */
public class CheckTask extends TaskRunning {

    public CheckTask(String param) {
        super(param);
    }

    @Override
    protected void doTask(String param) {
        Long taskRecordId = getTaskRecordId(param);
        updateTaskRecord(taskRecordId, "2", null);
        Long checkResultId = CheckHelper.doCheck(param);
        JSONObject nextPagePara = new JSONObject();
        nextPagePara.accumulate("checkResultId", checkResultId);
        updateTaskRecord(taskRecordId, "4", nextPagePara.toString());
    }

    /**
     * 状态 2：第一个步骤开始执行；状态 4：全部步骤完成，进度 100，记下下一页面参数
     */
    private void updateTaskRecord(Long taskRecordId, String status, String nextPagePara) {
        if (taskRecordId == null) {
            return;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord",
                "id,progress,time,starttime,status,nextpagepara,entryentity.substatus,entryentity.substarttime,entryentity.subtime",
                new QFilter[] { new QFilter("id", "=", taskRecordId) });
        Date now = new Date();
        for (DynamicObject record : records) {
            DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
            if ("2".equals(status)) {
                if (!entrys.isEmpty()) {
                    DynamicObject first = entrys.get(0);
                    first.set("substatus", "2");
                    if (first.getDate("substarttime") == null) {
                        first.set("substarttime", now);
                    }
                }
            } else {
                for (DynamicObject entry : entrys) {
                    entry.set("substatus", "4");
                    entry.set("subtime", TimeUtils.getMilliSecond(entry.getDate("substarttime"), now));
                }
                record.set("progress", 100);
                record.set("status", "4");
                record.set("nextpagepara", nextPagePara);
            }
            record.set("time", TimeUtils.getSecond(record.getDate("starttime"), now));
            SaveServiceHelper.update(record);
        }
    }
}
