// Stand-in for the platform's schedule-plan page (sch_schedule): saves the plan with the job it runs and returns the saved plan to the page that opened it.
package kd.bos.stub.apps;

import java.text.SimpleDateFormat;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Custom parameters of a new plan: tasknumber and taskname (the plan's and its job's number and name), taskclassname and
 * paramjsonstr (the task the job runs and its parameters), executor (the job's run-by user). The user sets the start
 * time, the repeat mode and the cycle; save writes the job and the plan with its description (txtdesc), then the page
 * closes and hands the saved plan to its opener's close callback. A stored plan opens for editing by its id.
 */
public class SchedulePlanPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        getModel().setValue("number", params.get("tasknumber"));
        getModel().setValue("name", params.get("taskname"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        if (!"save".equals(((FormOperate) e.getSource()).getOperateKey())) {
            return;
        }
        DynamicObject plan = getModel().getDataEntity();
        if (plan.getDate("starttime") == null) {
            getView().showTipNotification(ResManager.loadKDString("请录入开始时间。", "SchedulePlanPlugin_0", "bos-stubs"));
            e.setCancel(true);
            return;
        }
        DynamicObject job = plan.getDynamicObject("job");
        if (job == null) {
            Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
            job = BusinessDataServiceHelper.newDynamicObject("sch_job");
            job.set("number", plan.getString("number"));
            job.set("name", plan.getString("name"));
            job.set("runbyuser", params.get("executor"));
            job.set("taskclassname", params.get("taskclassname"));
            job.set("params", params.get("paramjsonstr"));
            SaveServiceHelper.save(new DynamicObject[] { job });
            getModel().setValue("job", job.getPkValue());
        }
        getModel().setValue("txtdesc", describe(plan));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        OperationResult result = e.getOperationResult();
        if ("save".equals(e.getOperateKey()) && result != null && result.isSuccess()) {
            getView().returnDataToParent(getModel().getDataEntity());
            getView().close();
        }
    }

    /** The plan as the page describes it: its start on one line, its repetition on the next. */
    private static String describe(DynamicObject plan) {
        String start = ResManager.loadKDString("开始时间：", "SchedulePlanPlugin_1", "bos-stubs")
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(plan.getDate("starttime"));
        String mode = plan.getString("repeatmode");
        if ("n".equals(mode)) {
            return start + "\n" + ResManager.loadKDString("只执行一次。", "SchedulePlanPlugin_2", "bos-stubs");
        }
        String unit;
        switch (mode) {
            case "h":
                unit = ResManager.loadKDString("小时", "SchedulePlanPlugin_3", "bos-stubs");
                break;
            case "w":
                unit = ResManager.loadKDString("周", "SchedulePlanPlugin_4", "bos-stubs");
                break;
            case "m":
                unit = ResManager.loadKDString("月", "SchedulePlanPlugin_5", "bos-stubs");
                break;
            default:
                unit = ResManager.loadKDString("天", "SchedulePlanPlugin_6", "bos-stubs");
        }
        return start + "\n" + String.format(ResManager.loadKDString("每%s%s执行一次。", "SchedulePlanPlugin_7", "bos-stubs"),
                Math.max(1, plan.getInt("cycnum")), unit);
    }
}
