/*
 * Runs a scheme as a scheduled job: execute reads schemeId and appId from the job parameters and
 * passes them to ScaAutoExecShemeHelper.executeSchemeById as an EXEC_TASK run. A missing parameter
 * ends the run without error.
 */
package kd.macc.sca.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.macc.sca.common.enums.ExecuteTypeEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

public class ScaAutoExecSchemeTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(ScaAutoExecSchemeTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Object schemeIdStr = params.get("schemeId");
        if (null == schemeIdStr) {
            logger.info("参数schemeId=null");
            return;
        }
        // Any value whose text is a decimal long works, such as 123 or "123"; other text makes
        // parseLong throw.
        Long scheme = Long.parseLong(schemeIdStr.toString());
        String appId = (String) params.get("appId");
        logger.info(String.format("schemeId = %s, appId = %s", scheme, appId));
        if (null == appId) {
            return;
        }
        ScaAutoExecShemeHelper.executeSchemeById(ExecuteTypeEnum.EXEC_TASK, scheme, null, appId);
    }
}
