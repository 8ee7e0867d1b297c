/*
 * Creates and saves a new sca_restore_calcreport record for a difference-allocation run. It copies
 * the task name from the task configuration and the org, cost account and period from the wizard
 * model.
 */
package kd.macc.sca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RestoreCalcReportHelper {

    /**
     * 按任务配置和差异分摊向导上的组织、成本账簿、期间新建差异分摊计算报告（sca_restore_calcreport），返回报告id
     */
    public static Long initDiffCalcReport(Long taskConfigId, IDataModel model, String taskType) {
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskConfigId, "sca_taskconfig");
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("sca_restore_calcreport");
        // The id is generated up front so it can be returned without reloading the saved record.
        Long id = DBServiceHelper.genGlobalLongId();
        report.set("id", id);
        report.set("taskname", taskConfig.getString("name"));
        // billtype takes the caller's task type unchanged.
        report.set("billtype", taskType);
        report.set("org", model.getValue("org"));
        report.set("costaccount", model.getValue("costaccount"));
        report.set("period", model.getValue("period"));
        report.set("usetime", 0L);
        SaveServiceHelper.save(new DynamicObject[] { report });
        return id;
    }
}
