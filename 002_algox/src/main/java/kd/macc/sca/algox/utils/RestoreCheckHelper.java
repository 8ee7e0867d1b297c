/*
 * Creates and saves a validity-check report in sca_restore_calcreport from a JSON parameter
 * string, returning the generated id.
 */
package kd.macc.sca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import net.sf.json.JSONObject;

public class RestoreCheckHelper {

    /**
     * 按差异分摊计算参数（org、costaccount、period）新建合法性检查报告，返回报告id
     */
    public static Long initDiffCheckCalcReport(String calcParamJson) {
        JSONObject calcParam = JSONObject.fromObject(calcParamJson);
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("sca_restore_calcreport");
        Long id = DBServiceHelper.genGlobalLongId();
        report.set("id", id);
        // The task name is a fixed localized text rather than a task configuration name.
        report.set("taskname", ResManager.loadKDString("差异分摊计算合法性检查", "RestoreCheckHelper_0", "macc-sca-algox"));
        // optLong yields 0 for a missing or non-numeric key, so an absent org, cost account or
        // period is stored as id 0; the ids go straight into the _id fields.
        report.set("org_id", calcParam.optLong("org"));
        report.set("costaccount_id", calcParam.optLong("costaccount"));
        report.set("period_id", calcParam.optLong("period"));
        report.set("usetime", 0L);
        SaveServiceHelper.save(new DynamicObject[] { report });
        return id;
    }
}
