/*
 * Builds a run's CheckDataParam from a loaded plan by copying its appnum and stamping the current
 * server time; planId is left unset.
 */
package kd.macc.sca.business.checkdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;

public class CheckDataParamParser {

    public static CheckDataParam parse(DynamicObject checkPlan) {
        CheckDataParam param = new CheckDataParam();
        param.setExecuteDate(TimeServiceHelper.now());
        param.setAppNum(checkPlan.getString("appnum"));
        return param;
    }
}
