// Replacement of the cost-accounting-base form cad_checktasksetting (legality check setting): lists the check items of the calling wizard's check configuration and starts the check task on its running form.
package kd.macc.cad.formplugin;

import java.util.Date;
import java.util.EventObject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Custom parameters: calcParam (JSON of the check scope), checktype, calType (the calling wizard). The check
 * configuration (sca_checkconfig) is chosen by the wizard (calType), else by checktype, and by app. Button
 * btnok creates the task record of the configuration's task (sca_taskconfig) and opens the running form
 * with calcParam (plus checkConfigId), taskConfigId and taskRecordId; the running form runs the task class.
 * A difference-allocation check (type 3) also gets a new check report (sca_restore_calcreport) as checkReportId, and a
 * cost-reduction check (type 5) one of sca_reductreport (billtype 1).
 */
public class CheckTaskSettingPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject config = getCheckConfig();
        if (config == null) {
            getView().showTipNotification(ResManager.loadKDString("没有找到合法性检查配置。", "CheckTaskSettingPlugin_0", "macc-cad-common"));
            return;
        }
        getPageCache().put("checkConfigId", config.getString("id"));
        DynamicObjectCollection items = config.getDynamicObjectCollection("entryentity");
        if (items.isEmpty()) {
            return;
        }
        getModel().batchCreateNewEntryRow("entryentity", items.size());
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i).getDynamicObject("checkitem");
            getModel().setValue("checkitem", item == null ? null : item.getPkValue(), i);
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        if (!BTN_OK.equals(((kd.bos.form.control.Control) e.getSource()).getKey())) {
            return;
        }
        String configId = getPageCache().get("checkConfigId");
        if (configId == null) {
            getView().showTipNotification(ResManager.loadKDString("没有找到合法性检查配置。", "CheckTaskSettingPlugin_0", "macc-cad-common"));
            return;
        }
        DynamicObject config = BusinessDataServiceHelper.loadSingle(Long.valueOf(configId), "sca_checkconfig");
        DynamicObject taskConfig = config.getDynamicObject("taskconfig");
        if (taskConfig == null) {
            getView().showTipNotification(ResManager.loadKDString("合法性检查配置没有任务配置。", "CheckTaskSettingPlugin_1", "macc-cad-common"));
            return;
        }
        JSONObject calcParam = JSON.parseObject(String.valueOf(getView().getFormShowParameter().getCustomParam("calcParam")));
        calcParam.put("checkConfigId", config.getLong("id"));
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId(getRunningForm(config.getString("type")));
        lsp.setCustomParam("calcParam", calcParam.toJSONString());
        lsp.setCustomParam("taskConfigId", taskConfig.getLong("id"));
        lsp.setCustomParam("taskRecordId", initTaskRecord(taskConfig.getLong("id")));
        if ("3".equals(config.getString("type"))) {
            lsp.setCustomParam("checkReportId", initDiffCheckReport(config.getString("name"), calcParam));
        } else if ("5".equals(config.getString("type"))) {
            lsp.setCustomParam("checkReportId", initReductCheckReport(taskConfig.getString("name")));
        }
        lsp.getOpenStyle().setShowType(ShowType.Floating);
        getView().showForm(lsp);
    }

    private DynamicObject getCheckConfig() {
        FormShowParameter param = getView().getFormShowParameter();
        String type = getCheckType(param.getCustomParam("calType"), param.getCustomParam("checktype"));
        Object calcParamText = param.getCustomParam("calcParam");
        JSONObject calcParam = calcParamText == null ? new JSONObject() : JSON.parseObject(String.valueOf(calcParamText));
        String appNum = calcParam.getString("appnum") != null ? calcParam.getString("appnum") : calcParam.getString("appNum");
        QFilter filter = new QFilter("type", "=", type);
        filter.and(new QFilter("appnum", "=", appNum == null || appNum.isEmpty() ? "sca" : appNum));
        DynamicObject row = QueryServiceHelper.queryOne("sca_checkconfig", "id", new QFilter[] { filter });
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.getLong("id"), "sca_checkconfig");
    }

    private static String getCheckType(Object calType, Object checkType) {
        if ("sca_wipcalwizards".equals(calType)) {
            return "1";
        }
        if ("sca_finishcalwizards".equals(calType)) {
            return "2";
        }
        if ("sca_differencecalcwizards".equals(calType)) {
            return "3";
        }
        if ("sca_factcostreduction".equals(calType)) {
            return "5";
        }
        return String.valueOf(checkType);
    }

    private static String getRunningForm(String checkType) {
        if ("3".equals(checkType)) {
            return "sca_difftaskrunning";
        }
        if ("5".equals(checkType)) {
            return "sca_costredtaskrunning";
        }
        return "sca_taskrunning";
    }

    /** The check report (sca_restore_calcreport) of a difference-allocation check: org, cost account and period of the scope. */
    private static Long initDiffCheckReport(String taskName, JSONObject calcParam) {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("sca_restore_calcreport");
        Long id = DBServiceHelper.genGlobalLongId();
        report.set("id", id);
        report.set("taskname", taskName);
        report.set("org_id", calcParam.getLongValue("org"));
        report.set("costaccount_id", calcParam.getLongValue("costaccount"));
        report.set("period_id", calcParam.getLongValue("period"));
        report.set("usetime", 0L);
        SaveServiceHelper.save(new DynamicObject[] { report });
        return id;
    }

    /** The check report of a cost-reduction check, which the running form opens when the check ends. */
    private static Long initReductCheckReport(String taskName) {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("sca_reductreport");
        Long id = DBServiceHelper.genGlobalLongId();
        report.set("id", id);
        report.set("taskname", taskName);
        report.set("billtype", "1");
        report.set("usetime", 0L);
        SaveServiceHelper.save(new DynamicObject[] { report });
        return id;
    }

    /** The task record (sca_taskrecord) of the run: steps copied from the task configuration, running, 0 %. */
    private static Long initTaskRecord(Long taskConfigId) {
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskConfigId, "sca_taskconfig");
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sca_taskrecord");
        Long id = DBServiceHelper.genGlobalLongId();
        Date now = new Date();
        record.set("id", id);
        record.set("taskname", taskConfig.getString("name"));
        record.set("starttime", now);
        record.set("time", 0);
        record.set("status", "2");
        record.set("progress", 0);
        record.set("executor", RequestContext.get().getCurrUserId());
        record.set("nextpage", taskConfig.getString("nextentity"));
        record.set("taskconfig", taskConfigId);
        DynamicObjectCollection steps = record.getDynamicObjectCollection("entryentity");
        int seq = 1;
        for (DynamicObject configStep : taskConfig.getDynamicObjectCollection("entryentity")) {
            DynamicObject step = steps.addNew();
            step.set("detailconfig", configStep.getPkValue());
            step.set("subname", configStep.getString("subname"));
            step.set("subnextentity", configStep.getString("subnextentity"));
            step.set("substatus", "1");
            step.set("seq", seq++);
        }
        SaveServiceHelper.save(new DynamicObject[] { record });
        return id;
    }
}
