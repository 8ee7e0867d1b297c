/*
 * Runs the difference-allocation legality check as a background task. The incoming JSON has its
 * keys renamed to the field names DiffCalcDataArgs expects, and is then deserialized and passed to
 * DiffCalcEngine.diffCalcCheck. The result is only logged.
 */
package kd.macc.sca.formplugin.restore;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.algox.restore.DiffCalcEngine;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcResult;
import kd.macc.sca.algox.task.TaskRunning;

public class RestoreCheckTask extends TaskRunning {
    private static final Log logger = LogFactory.getLog(RestoreCheckTask.class);

    public RestoreCheckTask(String param) {
        super(param);
    }

    @Override
    protected void doTask(String param) {
        // Each quoted token is replaced wherever it occurs, as a key or as a value. For example
        // {"org":1,"period":2} becomes {"orgId":1,"periodId":2} before deserialization.
        param = param.replaceAll("\"org\"","\"orgId\"");
        param = param.replaceAll("\"period\"","\"periodId\"");
        param = param.replaceAll("\"costaccount\"","\"costaccountId\"");
        DiffCalcDataArgs costCalcArgs = SerializationUtils.fromJsonString(param,DiffCalcDataArgs.class);
        DiffCalcEngine enagine = new DiffCalcEngine();
        DiffCalcResult result = enagine.diffCalcCheck(costCalcArgs);
        logger.info("差异分摊-合法性检查结果：{}",result);
    }
}
