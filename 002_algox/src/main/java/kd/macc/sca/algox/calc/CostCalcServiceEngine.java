/*
 * Runs cost calculation requests that arrive as JSON strings and returns the results as JSON.
 * finishCalc and periodEndCalc first resolve a check configuration id: the one in the arguments,
 * or else the sca_checkconfig record with type 2 for finish or type 1 for period end. They run the
 * check, and only when it passes do they build a CostCalcEngine over CalcScope.of(args) and apply
 * the matching engine method. The two *Check methods return only the check result. autoFinishCalc
 * runs no check; it runs a finish calculation for each cost account and collects one reply per
 * account.
 */
package kd.macc.sca.algox.calc;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.utils.CheckHelper;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.common.costcalc.CostCalcResult;
import kd.macc.sca.mservice.CostCalcService;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 成本计算服务的计算端：服务实现（kd.macc.sca.mservice.CostCalcServiceImpl）按类名取得本类实例并转交请求。
 * 请求为 CostCalcArgs 的 JSON，结果为 CostCalcResult 的 JSON；检查只做合法性检查，计算前先检查，检查不通过时不计算。
 */
public class CostCalcServiceEngine implements CostCalcService {

    @Override
    public String finishCalc(String param) {
        CostCalcArgs args = SerializationUtils.fromJsonString(param, CostCalcArgs.class);
        // The method reference picks which engine calculation checkAndCalc applies after a passing
        // check.
        return SerializationUtils.toJsonString(checkAndCalc(args, finishCheckConfigId(args), CostCalcEngine::finishCalc));
    }

    @Override
    public String finishCalcCheck(String param) {
        CostCalcArgs args = SerializationUtils.fromJsonString(param, CostCalcArgs.class);
        return SerializationUtils.toJsonString(check(args, finishCheckConfigId(args)));
    }

    @Override
    public String periodEndCalc(String param) {
        CostCalcArgs args = SerializationUtils.fromJsonString(param, CostCalcArgs.class);
        return SerializationUtils.toJsonString(checkAndCalc(args, periodEndCheckConfigId(args), CostCalcEngine::periodEndCalc));
    }

    @Override
    public String periodEndCalcCheck(String param) {
        CostCalcArgs args = SerializationUtils.fromJsonString(param, CostCalcArgs.class);
        return SerializationUtils.toJsonString(check(args, periodEndCheckConfigId(args)));
    }

    /**
     * 自动完工结算：组织下每个成本账簿的当前期间，全部成本中心的已完工成本对象做完工结算（不限差异率范围）；
     * 返回每个账簿的结果 [{costAccountId, result}]
     */
    @Override
    public String autoFinishCalc(Long orgId, List<Long> costAccountIds, String operType) {
        JSONArray replies = new JSONArray();
        // Each account gets new arguments with only the organization and account set, so every
        // other field keeps the CostCalcArgs default.
        for (Long costAccountId : costAccountIds) {
            CostCalcArgs args = new CostCalcArgs();
            args.setOrgId(orgId);
            args.setCostAccountId(costAccountId);
            CalcScope scope = CalcScope.of(args);
            scope.setDiffRateRange(null, null);
            CostCalcResult result = new CostCalcEngine(scope).finishCalc();
            JSONObject reply = new JSONObject();
            // operType is not used in the calculation; it is copied into each reply unchanged.
            reply.accumulate("costAccountId", costAccountId);
            reply.accumulate("operType", operType);
            // The result is serialized and parsed back into a JSONObject, so it nests as an object
            // instead of an escaped string.
            reply.accumulate("result", JSONObject.fromObject(SerializationUtils.toJsonString(result)));
            replies.add(reply);
        }
        return replies.toString();
    }

    /**
     * 合法性检查：检查结果id写入结果；有不通过的检查项时 allSuccess 为 false
     */
    /**
     * 先做合法性检查，通过时再计算，计算结果合并检查结果
     */
    private CostCalcResult checkAndCalc(CostCalcArgs args, Long checkConfigId, Function<CostCalcEngine, CostCalcResult> calculation) {
        CostCalcResult result = check(args, checkConfigId);
        // When the check fails, the returned result carries only the check result id and
        // allSuccess false, and the engine is never built.
        if (result.isAllSuccess()) {
            // merge keeps the calculation's own allSuccess and copies only the check result id
            // onto it, so the final allSuccess reflects the calculation.
            result = merge(calculation.apply(new CostCalcEngine(CalcScope.of(args))), result);
        }
        return result;
    }

    /**
     * Without a configuration id, the result is allSuccess true with no check result id, so
     * checkAndCalc always goes on to calculate.
     */
    private CostCalcResult check(CostCalcArgs args, Long checkConfigId) {
        CostCalcResult result = new CostCalcResult();
        result.setAllSuccess(true);
        if (checkConfigId == null) {
            return result;
        }
        JSONObject param = new JSONObject();
        param.accumulate("org", args.getOrgId());
        param.accumulate("costaccount", args.getCostAccountId());
        // Period and dates come from the derived scope, not straight from the arguments.
        CalcScope scope = CalcScope.of(args);
        param.accumulate("period", scope.getPeriodId());
        // SimpleDateFormat is not thread-safe, so a new instance is made per call rather than
        // shared.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        param.accumulate("startDate", format.format(scope.getBeginDate()));
        param.accumulate("endDate", format.format(scope.getEndDate()));
        param.accumulate("costcenters", args.getCostCenterIds());
        param.accumulate("manuOrgIds", args.getManuOrgIds());
        // appNum falls back to "sca" when the caller gives none.
        param.accumulate("appNum", args.getAppNum() == null ? "sca" : args.getAppNum());
        Long checkResultId = CheckHelper.doCheck(param.toString(), checkConfigId);
        result.setCheckResultId(checkResultId);
        // A check passes only when its no-pass count is exactly zero.
        result.setAllSuccess(CheckHelper.getNoPassCount(checkResultId) == 0);
        return result;
    }

    private static CostCalcResult merge(CostCalcResult calc, CostCalcResult check) {
        calc.setCheckResultId(check.getCheckResultId());
        return calc;
    }

    /**
     * An explicit id in the arguments wins; otherwise a type "1" configuration is looked up, and
     * null comes back when none exists, which skips the check.
     */
    private static Long periodEndCheckConfigId(CostCalcArgs args) {
        if (args.getCheckConfigId() != null) {
            return args.getCheckConfigId();
        }
        DynamicObject checkConfig = QueryServiceHelper.queryOne("sca_checkconfig", "id", new QFilter[] { new QFilter("type", "=", "1") });
        return checkConfig == null ? null : checkConfig.getLong("id");
    }

    /**
     * Same lookup as periodEndCheckConfigId but for type "2" configurations, used by the finish
     * calls.
     */
    private static Long finishCheckConfigId(CostCalcArgs args) {
        if (args.getCheckConfigId() != null) {
            return args.getCheckConfigId();
        }
        DynamicObject checkConfig = QueryServiceHelper.queryOne("sca_checkconfig", "id", new QFilter[] { new QFilter("type", "=", "2") });
        return checkConfig == null ? null : checkConfig.getLong("id");
    }
}
