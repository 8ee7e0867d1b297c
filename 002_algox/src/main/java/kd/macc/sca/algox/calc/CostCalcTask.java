/*
 * Each subclass supplies a mutex group, a result-page calc type, a step name, a check
 * configuration and the engine call. doTask parses the task parameter and calls run, and it
 * releases the mutex in a finally block, so the lock is freed even when run throws. run copies the
 * arguments into a CalcDataArgs. It checks in step 0 and calculates in step 1 only when nothing
 * fails, collecting report rows as text and status pairs. If a report id was given, it writes
 * those rows to the sca_calcreport record, and then it finishes the task with the serialized
 * CalcDataArgs.
 */
package kd.macc.sca.algox.calc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.sca.algox.task.TaskRunning;
import kd.macc.sca.algox.utils.CheckHelper;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.CalcMutexHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.costcalc.CostCalcArgs;

import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * 期末成本计算、完工产品结算任务：步骤 1 合法性检查，检查全部通过时步骤 2 执行计算，不通过时步骤 1 失败、步骤 2 不执行；
 * 计算报告记下各步骤和计算中的提示，结果页面参数为 CalcDataArgs（检查不通过数、成功的成本中心和成本对象数、未吸收数等）。
 * 向导在启动任务前加的计算互斥锁在任务结束时释放。
 */
public abstract class CostCalcTask extends TaskRunning {

    public CostCalcTask(String param) {
        super(param);
    }

    /** 互斥分组：pdend 期末计算，finish 完工结算 */
    protected abstract String getMutexGroup();

    /** 结果页面的计算类型：2 期末计算（显示未吸收信息），1 完工结算（显示成本确认单） */
    protected abstract int getCalcType();

    /**
     * Must run the engine's calculation; run reads the counts, result and messages from the same
     * engine afterwards.
     */
    protected abstract void calculate(CostCalcEngine engine);

    protected abstract String getCalcStepName();

    /** 合法性检查配置；为 null 时取任务参数中的 checkConfigId */
    protected abstract Long getCheckConfigId();

    @Override
    protected void doTask(String param) {
        // Start time is taken before parsing, so the reported time covers the whole run.
        Date start = new Date();
        CostCalcArgs args = CalcArgsParser.parse(param);
        try {
            run(param, args, start);
        } finally {
            // The mutex is released only when the account id is known; the multi-factory flag is
            // looked up for that account each time.
            Long accountId = args.getCostAccountId();
            if (accountId != null) {
                CalcMutexHelper.releaseMuteFromSet(getMutexGroup(), CostAccountHelper.isEnableMulFactory(accountId), accountId,
                        args.getManuOrgIds());
            }
        }
    }

    private void run(String param, CostCalcArgs args, Date start) {
        JSONObject paramJs = JSONObject.fromObject(param);
        // An explicit JSON null gives no report id; any other value, including a missing key, goes
        // through CalcArgsParser.toLong.
        Object reportIdValue = paramJs.opt("calcReportId");
        Long calcReportId = reportIdValue instanceof JSONNull ? null : CalcArgsParser.toLong(reportIdValue);
        CalcDataArgs out = new CalcDataArgs();
        out.setOrgId(args.getOrgId());
        out.setCostAcctId(args.getCostAccountId());
        out.setCurrencyId(args.getCurrencyId());
        out.setPeriodId(args.getPeriodId());
        // An empty manufacturing-organization list is stored as null rather than as an empty list.
        out.setManuOrgIds(args.getManuOrgIds().isEmpty() ? null : args.getManuOrgIds());
        // Copying into a HashSet drops duplicate cost object ids.
        out.setCostObjects(new HashSet<>(args.getCostObjectIds()));
        out.getCostCenterIds().addAll(args.getCostCenterIds());
        out.setCalcType(getCalcType());
        out.setCalcReportId(calcReportId);
        out.setFinishPageTitle(getCalcStepName());
        List<String[]> reportRows = new ArrayList<>(8);

        startStep(0);
        // The check receives the raw task parameter, unlike the service engine, which builds its
        // own check JSON.
        Long checkResultId = CheckHelper.doCheck(param, getCheckConfigId());
        int noPass = CheckHelper.getNoPassCount(checkResultId);
        // On failure, step 0 is marked failed and endStep is not called, so the step never shows
        // as completed.
        if (noPass > 0) {
            TaskHelper.failStep(getTaskRecordId(), 0, null);
        } else {
            endStep(0);
        }
        out.setCheckResultId(checkResultId);
        out.setCheckNoPassCount(noPass);
        out.setCheckRemaindCount(0);
        // Rows pair a text with a status code: "3" when the check had failures, "4" when it
        // passed.
        reportRows.add(new String[] { loadText("合法性检查", "CostCalcTask_0"), noPass > 0 ? "3" : "4" });
        if (noPass == 0) {
            startStep(1);
            CalcScope scope = CalcScope.of(args);
            // A missing or zero currency is replaced by the scope's currency.
            if (out.getCurrencyId() == null || Long.valueOf(0L).equals(out.getCurrencyId())) {
                out.setCurrencyId(scope.getCurrencyId());
            }
            CostCalcEngine engine = new CostCalcEngine(scope);
            calculate(engine);
            endStep(1);
            out.setSuccessCcCount(engine.getSuccessCcCount());
            out.setSuccessCoCount(engine.getSuccessCoCount());
            out.setFailCcCount(engine.getFailCcCount());
            out.setUnAbsorbCcCount(engine.getUnAbsorbCcCount());
            out.setUnAbsorbCoCount((long) engine.getUnAbsorbCoCount());
            out.setCalcError(!engine.getResult().isAllSuccess());
            // When the request named no cost centers, the engine's cost centers fill the list, so
            // the report still shows what was calculated.
            if (out.getCostCenterIds().isEmpty()) {
                out.getCostCenterIds().addAll(engine.getCostCenterIds());
            }
            reportRows.add(new String[] { getCalcStepName(), engine.getResult().isAllSuccess() ? "4" : "3" });
            for (String message : engine.getMessages()) {
                // Each engine message becomes its own report row with status "7", after the
                // calculation row.
                reportRows.add(new String[] { message, "7" });
            }
        }
        // Elapsed seconds from start to now; when the check fails, this covers the check alone.
        out.setTime(TimeUtils.getSecond(start, new Date()));
        // The report is written before finishTask, so it is complete when the task result is
        // published.
        updateCalcReport(calcReportId, out, reportRows);
        finishTask(SerializationUtils.toJsonString(out));
    }

    /**
     * 计算报告：用时、成本中心、步骤与提示分录，下页参数为结果页面参数（检查结果id、检查不通过数、成功和未吸收数等）
     */
    private void updateCalcReport(Long calcReportId, CalcDataArgs out, List<String[]> rows) {
        // With no report id or no such record, nothing is written and the task still finishes
        // normally.
        if (calcReportId == null) {
            return;
        }
        DynamicObject report = BusinessDataServiceHelper.loadSingle(calcReportId, "sca_calcreport");
        if (report == null) {
            return;
        }
        report.set("usetime", out.getTime());
        report.set("nextpagepara", SerializationUtils.toJsonString(out));
        DynamicObjectCollection costCenters = report.getDynamicObjectCollection("costcenter");
        // Both collections are cleared before they are filled, so a rerun replaces the old entries
        // instead of adding to them.
        costCenters.clear();
        // Deduplicated again because engine ids may repeat ones from the request.
        Set<Long> costCenterIds = new HashSet<>(out.getCostCenterIds());
        for (Long costCenterId : costCenterIds) {
            // Each cost center record is loaded separately, one load per distinct id.
            costCenters.addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingle(costCenterId, "bos_costcenter"));
        }
        DynamicObjectCollection entries = report.getDynamicObjectCollection("entryentity");
        entries.clear();
        // seq starts at 1 and follows row order: check row, calculation row, then messages.
        int seq = 1;
        for (String[] row : rows) {
            DynamicObject entry = entries.addNew();
            entry.set("seq", seq++);
            entry.set("detailstep", row[0]);
            entry.set("dtstatus", row[1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { report });
    }

    /**
     * Resolves the localized text for key from the "macc-sca-algox" resource project, with text as
     * the default.
     */
    protected static String loadText(String text, String key) {
        return ResManager.loadKDString(text, key, "macc-sca-algox");
    }
}
