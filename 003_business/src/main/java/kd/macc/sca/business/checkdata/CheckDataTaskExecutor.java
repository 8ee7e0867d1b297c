/*
 * Runs a task's check items in order against one CheckDataResult report. commitSync does the work
 * on the calling thread, while commit hands the same call to a thread pool and returns without the
 * result. For every entry, the report line is marked running, the plugin is created and asked for
 * exception objects, and the outcome is written back.
 */
package kd.macc.sca.business.checkdata;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.macc.sca.business.checkdata.item.IDataCheck;

public class CheckDataTaskExecutor {

    private static final Log logger = LogFactory.getLog(CheckDataTaskExecutor.class);

    public CheckDataResult commitSync(CheckDataTask task, CheckDataParam param) {
        CheckDataResult result = new CheckDataResult(task);

        List<CheckDataTaskEntry> entryList = task.getCheckTaskEntry();
        int size = entryList.size();
        for(int i = 0; i < size; i++){
            // Example: with three entries only i = 2 is the last item, which marks the report
            // completed. With no entries the loop does not run and the report keeps its running
            // status.
            boolean isLastItem = (i == (size - 1));
            CheckDataTaskEntry entry = entryList.get(i);
            List<ExceptionObj> objList = null;
            result.beginRun(entry.getCheckItemId());
            IDataCheck dataCheck = null;
            try{
                dataCheck = entry.createDataCheck();
                objList = dataCheck.collectExceptionObj(param);
            }catch (Exception e) {
                result.dealRuntimeException(entry.getCheckItemId(),
                    e.getClass().getName() + ":" + e.getMessage(), isLastItem);
                // dataCheck is still null when creating the plugin failed, so such failures are
                // written to the report but not logged.
                if (dataCheck != null) {
                    logger.error(
                        "检查插件" + dataCheck.getClass().getName() + "运行异常", e);
                }
                // continue moves on, so one failing plugin does not stop the remaining items.
                continue;
            }
            if (objList == null || objList.isEmpty()) {
                result.afterRun(entry.getCheckItemId(),
                    ResultStatus.SUCCESS, entry.getTips(), objList, isLastItem);
            } else {
                ResultStatus status = null;
                // Exception objects count as errors only at the ERROR level; any other level, null
                // included, gives a warning.
                if (OperateLevel.ERROR == entry.getAlarmLevel()) {
                    status = ResultStatus.ERROR;
                } else {
                    status = ResultStatus.WARNING;
                }
                result.afterRun(entry.getCheckItemId(), status, entry.getTips(), objList,
                    isLastItem);
            }
        }
        return result;
    }

    public void commit(CheckDataTask task, CheckDataParam param) {
        ThreadPools.executeOnce(CheckDataTaskExecutor.class.getName(), new Runnable() {
            @Override
            public void run() {
                CheckDataTaskExecutor.this.commitSync(task, param);
            }
        });
    }
}
