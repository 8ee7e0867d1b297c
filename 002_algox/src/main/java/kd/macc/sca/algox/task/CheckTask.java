/*
 * Runs the validity check as a one-step asynchronous task. Step 0 wraps CheckHelper.doCheck. The
 * saved report is then read back to build the result page parameters that are passed to
 * finishTask.
 */
package kd.macc.sca.algox.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.utils.CheckHelper;

import net.sf.json.JSONObject;

/**
 * 合法性检查任务：第一个步骤执行参数中检查配置的合法性检查，检查结果id和不通过项数写入结果页面参数，任务记录置为完成
 */
public class CheckTask extends TaskRunning {

    public CheckTask(String param) {
        super(param);
    }

    @Override
    protected void doTask(String param) {
        startStep(0);
        Long checkResultId = CheckHelper.doCheck(param);
        // When doCheck throws, this endStep call is skipped and failure handling is left to
        // TaskRunning.run.
        endStep(0);
        DynamicObject checkResult = QueryServiceHelper.queryOne("sca_calcreport", "taskname",
                new QFilter[] { new QFilter("id", "=", checkResultId) });
        JSONObject nextPagePara = new JSONObject();
        nextPagePara.accumulate("checkResultId", checkResultId);
        nextPagePara.accumulate("checkNoPassCount", CheckHelper.getNoPassCount(checkResultId));
        // A report that cannot be found gives an empty title instead of a NullPointerException.
        nextPagePara.accumulate("finishPageTitle", checkResult == null ? "" : checkResult.getString("taskname"));
        finishTask(nextPagePara.toString());
    }
}
