/*
 * Builds CostCalcArgs from either a raw JSON string or a CalcDataArgs object. parse cleans the
 * JSON and hands it to CostCalcArgs.fromJSONString. toCostCalcArgs copies ids and lists field by
 * field, using toLong to turn blank values into null.
 */
package kd.macc.sca.algox.calc;

import java.util.ArrayList;
import java.util.List;

import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.costcalc.CostCalcArgs;

import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * 计算参数转换：向导传来的任务参数（期末计算为 CalcDataArgs 的 JSON，完工结算为 org/costaccount/period... 的 JSON）
 * 和 CalcDataArgs 都转成 CostCalcArgs；空白值的键先去掉，避免按数字解析空串
 */
public class CalcArgsParser {

    public static CostCalcArgs parse(String paramJson) {
        JSONObject param = JSONObject.fromObject(paramJson);
        // Keys are collected first and removed after the loop, so the key set is not changed while
        // it is being iterated.
        List<Object> blankKeys = new ArrayList<>(4);
        for (Object key : param.keySet()) {
            Object value = param.get(key);
            // A whitespace-only string counts as blank, but 0 and false are kept.
            if (value == null || value instanceof JSONNull || (value instanceof String && ((String) value).trim().isEmpty())) {
                blankKeys.add(key);
            }
        }
        blankKeys.forEach(param::remove);
        return CostCalcArgs.fromJSONString(param.toString());
    }

    public static CostCalcArgs toCostCalcArgs(CalcDataArgs dataArgs) {
        CostCalcArgs args = new CostCalcArgs();
        args.setOrgId(toLong(dataArgs.getOrgId()));
        args.setCostAccountId(toLong(dataArgs.getCostAccountId()));
        args.setPeriodId(toLong(dataArgs.getPeriodId()));
        args.setCurrencyId(toLong(dataArgs.getCurrencyId()));
        // A null source list is skipped and leaves the target list as it is.
        if (dataArgs.getCostCenterIds() != null) {
            args.getCostCenterIds().addAll(dataArgs.getCostCenterIds());
        }
        if (dataArgs.getManuOrgIds() != null) {
            args.getManuOrgIds().addAll(dataArgs.getManuOrgIds());
        }
        if (dataArgs.getCostObjects() != null) {
            // Each cost object id is converted on its own; a blank id is added as null.
            dataArgs.getCostObjects().forEach(id -> args.getCostObjectIds().add(toLong(id)));
        }
        return args;
    }

    /**
     * A Number is truncated by longValue (12.9 becomes 12), other values are parsed from their
     * text, and null or blank text gives null.
     */
    static Long toLong(Object value) {
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value));
    }
}
