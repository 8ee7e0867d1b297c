/*
 * Runs a cost reduction job in two stages. doTask turns the JSON parameter string into a
 * CostRecoveryParams plus the ids of the task record and the two reports. run then performs the
 * range check, the checker and, when both pass and a calculation report id is given,
 * CostReductEngine. It builds one result JSON that is written to the check report, the calculation
 * report and the task record. Progress goes to the task record between stages, and the finally
 * block in doTask releases the locks even if checking or calculation throws.
 */
package kd.macc.sca.algox.costrec;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.AcaMutexEnum;
import kd.macc.cad.common.utils.AcaMutexHelper;
import kd.macc.sca.algox.task.TaskRunning;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.CalcMutexHelper;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 成本还原计算任务（参数为 CostRecoveryParams 的 JSON，另有任务记录、计算报告、检查报告的id）：
 * 第一步合法性检查（组织、成本账簿、期间齐全，再按检查配置的检查项检查，见 CostReductChecker），
 * 没有不合法的组织时第二步实际成本还原计算；没有计算报告id时只做合法性检查（向导的合法性检查按钮）。
 * 进度和步骤状态写入任务记录，结果页面参数写入任务记录和检查报告、还原计算报告。计算结束时释放发起方所加的互斥锁。
 */
public class ReductCheckTask extends TaskRunning {

    private static final Log logger = LogFactory.getLog(ReductCheckTask.class);

    public ReductCheckTask(String param) {
        super(param);
    }

    @Override
    protected void doTask(String param) {
        // Parsed once; the same JSONObject is passed on to run and releaseMutex, which read
        // calcManuOrgIds and periodIsCurrent from it directly.
        JSONObject paramJs = JSONObject.fromObject(param);
        CostRecoveryParams params = new CostRecoveryParams();
        params.setCalOrgId(getLong(paramJs, "calOrgId"));
        params.setCostAccountId(getLong(paramJs, "costAccountId"));
        params.setPeriodId(getLong(paramJs, "periodId"));
        params.setManuOrgId(getLong(paramJs, "manuOrgId"));
        // 向导传 currencyId，结果页面的级联计算传 currency
        Long currencyId = getLong(paramJs, "currencyId");
        params.setCurrencyId(currencyId == null ? getLong(paramJs, "currency") : currencyId);
        params.setAppnum(paramJs.optString("appnum"));
        params.setCheckConfigId(getLong(paramJs, "checkConfigId"));
        params.setCheckMaterial(paramJs.optBoolean("checkMaterial"));
        // Each array element is turned into text and then into a Long, so numbers and numeric
        // strings both work; any other element throws NumberFormatException before the task runs.
        // LinkedHashSet keeps the caller's order and drops duplicates.
        Set<Long> relationCostAccountIds = new LinkedHashSet<>(8);
        Object relaIds = paramJs.opt("relationCostAccountIds");
        if (relaIds instanceof JSONArray) {
            ((JSONArray) relaIds).forEach(id -> relationCostAccountIds.add(Long.valueOf(String.valueOf(id))));
        }
        params.setRelationCostAccountIds(relationCostAccountIds);
        params.setCalRange(paramJs.optString("calRange"));
        params.setUsePreConstr(paramJs.optBoolean("usePreConstr"));
        Map<Long, Long> relaOrgCostAccountMap = new LinkedHashMap<>(8);
        // JSON object keys are strings, so each key is parsed to a Long and its value read as a
        // long, e.g. {"101":7} becomes 101 -> 7.
        JSONObject relaMap = paramJs.optJSONObject("relaOrgCostAccountMap");
        if (relaMap != null) {
            for (Object orgId : relaMap.keySet()) {
                relaOrgCostAccountMap.put(Long.valueOf(String.valueOf(orgId)), relaMap.getLong(String.valueOf(orgId)));
            }
        }
        params.setRelaOrgCostAccountMap(relaOrgCostAccountMap);
        Long taskRecordId = getLong(paramJs, "taskRecordId");
        Long calcReportId = getLong(paramJs, "calcReportId");
        Long checkReportId = getLong(paramJs, "checkReportId");
        try {
            run(paramJs, params, taskRecordId, calcReportId, checkReportId);
        } finally {
            // 只有计算（有计算报告）由向导或结果页面加锁，单独的合法性检查不加锁
            if (calcReportId != null) {
                releaseMutex(paramJs, params);
            }
        }
    }

    private void run(JSONObject paramJs, CostRecoveryParams params, Long taskRecordId, Long calcReportId, Long checkReportId) {
        Date startTime = new Date();
        // Step 0 is the check: marked "2" at 10% before checking, then "4" on pass or "3" on
        // failure at 40%.
        updateStep(taskRecordId, 0, "2", 10);
        String checkMsg = check(params);
        // The checker is built even when the range check fails, because its tip count is read for
        // the result page either way; check is only called once org, cost account and period are
        // all set.
        CostReductChecker checker = new CostReductChecker(params);
        if (checkMsg == null) {
            checker.check(checkReportId);
        }
        // Passing needs both a complete range and a checker with zero failed organizations.
        boolean pass = checkMsg == null && checker.getFailOrgCount() == 0;
        updateStep(taskRecordId, 0, pass ? "4" : "3", 40);
        Set<Long> products = null;
        // Step 1, the calculation, runs only on a pass with a calculation report id; a pass
        // without that id is the check-only case and leaves products null, so sucPrdCnt is 0.
        if (pass && calcReportId != null) {
            updateStep(taskRecordId, 1, "2", 50);
            products = new CostReductEngine(params, calcReportId).calculate();
            logger.info("实际成本还原计算完成，还原产品数：" + products.size());
            updateStep(taskRecordId, 1, "4", 90);
        } else if (!pass) {
            logger.info("实际成本还原计算合法性检查不通过：" + (checkMsg == null ? checker.getFailCount() : checkMsg));
        }
        // Measured from before the check, so the time includes the calculation.
        long time = TimeUtils.getSecond(startTime, new Date());
        JSONObject nextPagePara = new JSONObject();
        nextPagePara.put("time", time);
        nextPagePara.put("orgId", params.getCalOrgId());
        nextPagePara.put("costAccountId", params.getCostAccountId());
        nextPagePara.put("periodId", params.getPeriodId());
        nextPagePara.put("currencyId", params.getCurrencyId());
        // A missing manufacturing org is sent as 0 rather than null.
        nextPagePara.put("prdOrg", params.getManuOrgId() == null ? 0L : params.getManuOrgId());
        nextPagePara.put("checkResultId", checkReportId);
        nextPagePara.put("calcReportId", calcReportId);
        // When the range check failed the checker never ran, so the page is told of one failure,
        // one failed organization and no successful ones.
        nextPagePara.put("checkFailCount", checkMsg == null ? checker.getFailCount() : 1);
        nextPagePara.put("checkTipCount", checker.getTipCount());
        nextPagePara.put("sucOrgCnt", checkMsg == null ? checker.getSucOrgCount() : 0);
        nextPagePara.put("failOrgCnt", checkMsg == null ? checker.getFailOrgCount() : 1);
        nextPagePara.put("sucPrdCnt", products == null ? 0 : products.size());
        // Copied before removing the task's own cost account so the set held by params is left
        // unchanged; e.g. related {10, 20} with account 10 sends [20].
        Set<Long> relaCostAccountIds = new LinkedHashSet<>(params.getRelationCostAccountIds());
        relaCostAccountIds.remove(params.getCostAccountId());
        nextPagePara.put("relaCostAccountIds", JSONArray.fromObject(relaCostAccountIds));
        // 结果页面按其中其余的生产组织级联计算：级联计算沿用传入的，否则为本期计算结果的全部生产组织
        if (paramJs.has("calcManuOrgIds")) {
            nextPagePara.put("calcManuOrgIds", paramJs.get("calcManuOrgIds"));
        } else if (calcReportId != null && !CadEmptyUtils.isEmpty(params.getManuOrgId())) {
            nextPagePara.put("calcManuOrgIds", getCalcManuOrgIds(params));
        }
        // The check report's extra row holds the range-check message; no row is added when the
        // range was complete.
        updateReport(checkReportId, time, nextPagePara.toString(), checkMsg);
        JSONObject checkLink = new JSONObject();
        checkLink.put("checkResultId", checkReportId);
        // The calculation report instead gets a row pointing to the check report, e.g.
        // {"checkResultId":5}; only without a check report does it take the message.
        updateReport(calcReportId, time, nextPagePara.toString(), checkReportId == null ? checkMsg : checkLink.toString());
        // The task record ends with the same status as step 0 and the same page parameters as both
        // reports.
        finishTaskRecord(taskRecordId, pass ? "4" : "3", nextPagePara.toString());
    }

    /**
     * 组织、成本账簿本期成本计算结果的成本对象所属的生产组织，本次计算的生产组织在前
     */
    private static JSONArray getCalcManuOrgIds(CostRecoveryParams params) {
        QFilter filter = new QFilter("org", "=", params.getCalOrgId());
        filter.and(new QFilter("costaccount", "=", params.getCostAccountId()));
        filter.and(new QFilter("period", "=", params.getPeriodId()));
        // Cost objects with no manufacturing org (id 0) are left out.
        filter.and(new QFilter("costobject.manuorg", "!=", 0L));
        // The task's own org goes in first; the LinkedHashSet then keeps the query's manuorg order
        // and drops repeats, including the task's org and orgs shared by several cost objects.
        Set<Long> manuOrgIds = new LinkedHashSet<>(8);
        manuOrgIds.add(params.getManuOrgId());
        for (DynamicObject row : QueryServiceHelper.query("sca_calcresult", "costobject.manuorg manuorg", new QFilter[] { filter },
                "costobject.manuorg")) {
            manuOrgIds.add(row.getLong("manuorg"));
        }
        return JSONArray.fromObject(manuOrgIds);
    }

    /**
     * 释放发起方所加的锁：账簿（选了生产组织时为 账簿id+生产组织id 串）哈希上的还原计算锁，向导经 CalcMutexHelper、
     * 结果页面的级联计算经 MutexHelper 加锁；当前期间的账簿锁，标准成本向导经 CalcMutexHelper、
     * 实际成本（appnum aca，含级联计算）经 AcaMutexHelper 加锁
     */
    private static void releaseMutex(JSONObject paramJs, CostRecoveryParams params) {
        Long costAccountId = params.getCostAccountId();
        // With no cost account there is no key to release, so nothing is done.
        if (costAccountId == null) {
            return;
        }
        // The key is the hash of the account id followed by the org id as text, e.g. account 100
        // and org 200 hash "100200", account 100 alone hashes "100"; it has to be built the same
        // way as where the lock was taken.
        int key = (String.valueOf(costAccountId) + (params.getManuOrgId() == null ? "" : params.getManuOrgId())).hashCode();
        // Both releases are issued because either the wizard's or the result page's lock may be
        // held for this key.
        CalcMutexHelper.releaseXMutex("reductcalc", key);
        MutexHelper.release("sca_factcostreduction", "reductcalc", String.valueOf(key));
        String periodIsCurrent = paramJs.optString("periodIsCurrent");
        // For appnum aca the flag may be "Y" or "true"; other apps release the period lock only on
        // "Y", so a non-aca call with "true" leaves the account lock as it is.
        if ("aca".equals(params.getAppnum()) && ("Y".equals(periodIsCurrent) || "true".equals(periodIsCurrent))) {
            AcaMutexHelper.releaseMutex(AcaMutexEnum.CALC_COSTREDC, costAccountId);
        } else if ("Y".equals(periodIsCurrent)) {
            CalcMutexHelper.releaseXMutex("reductcalc", costAccountId);
        }
    }

    /**
     * 检查范围齐全：不齐全时返回说明
     */
    private String check(CostRecoveryParams params) {
        // Returns null when all three are set; otherwise run treats the message as a single
        // failure.
        if (CadEmptyUtils.isEmpty(params.getCalOrgId()) || CadEmptyUtils.isEmpty(params.getCostAccountId())
                || CadEmptyUtils.isEmpty(params.getPeriodId())) {
            return ResManager.loadKDString("核算组织、成本账簿或核算期间为空。", "ReductCheckTask_0", "macc-sca-algox");
        }
        return null;
    }

    private void updateStep(Long taskRecordId, int index, String status, int progress) {
        // A null task record id, or an id with no stored record, turns progress updates into
        // no-ops so the task still runs without a record.
        DynamicObject record = loadTaskRecord(taskRecordId);
        if (record != null) {
            TaskHelper.updateStep(record, index, status, progress);
        }
    }

    private void finishTaskRecord(Long taskRecordId, String status, String nextPagePara) {
        DynamicObject record = loadTaskRecord(taskRecordId);
        if (record != null) {
            TaskHelper.endTaskRecord(record, status, nextPagePara);
        }
    }

    private static DynamicObject loadTaskRecord(Long taskRecordId) {
        // A null id yields null, which both callers treat as no record.
        return taskRecordId == null ? null : BusinessDataServiceHelper.loadSingle(taskRecordId, "sca_taskrecord");
    }

    /**
     * 检查报告、还原计算报告：用时、结果参数；检查报告记下不通过的说明，计算报告首行指向检查报告
     */
    private void updateReport(Long reportId, long time, String nextPagePara, String subparam) {
        // A missing id or report is skipped, so check-only runs and runs without a check report
        // still finish.
        if (reportId == null) {
            return;
        }
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "sca_reductreport");
        if (report == null) {
            return;
        }
        report.set("usetime", time);
        report.set("nextpagepara", nextPagePara);
        // Each call appends one new entry row with the extra text; a null subparam adds no row.
        if (subparam != null) {
            report.getDynamicObjectCollection("entryentity").addNew().set("subparam", subparam);
        }
        SaveServiceHelper.save(new DynamicObject[] { report });
    }
}
