/*
 * Runs the checks of a check configuration over a scope read from JSON parameters and stores the
 * outcome. doCheck resolves the configuration and builds one Scope. It sends each enabled check
 * item through runCheckItem to a rule method that returns [bill number, message] pairs. Each item
 * becomes a report entry, and a failing item also gets a detail record from buildDetail. The
 * report is saved before the details. getNoPassCount and getCheckResult read a saved report back
 * by id and look only at entry statuses.
 */
package kd.macc.sca.algox.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.constants.WipCalcCheck;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 期末成本计算、完工结算的合法性检查。
 * 检查结果是一张计算报告（sca_calcreport，任务名为检查配置名称）：每个检查项一行分录，步骤名为检查项名称，
 * 状态 4 通过、3 不通过；不通过的分录另有一张检查明细（sca_checkdetail，id 与分录id相同），逐条列出不合法的单据。
 */
public class CheckHelper {

    /** 分录状态：通过 */
    public static final String STATUS_PASS = "4";

    /** 分录状态：不通过 */
    public static final String STATUS_NOPASS = "3";

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 按参数中的检查配置（checkConfigId；没有时取任务记录对应任务配置的检查配置）执行合法性检查，返回检查结果id。
     * 参数：org、costaccount、period（计算任务参数为 orgId、costAcctId、periodId）、startDate、endDate、
     * costcenters（计算任务参数为 costCenterIds；都没有时取 entrycostcenters）、manuOrgIds、appNum
     */
    public static Long doCheck(String checkParamJson) {
        return doCheck(checkParamJson, null);
    }

    /**
     * 按指定的检查配置（为 null 时同 doCheck(String)）执行合法性检查，返回检查结果id
     */
    public static Long doCheck(String checkParamJson, Long checkConfigId) {
        // A checkConfigId put here overrides any value already in the JSON; getCheckConfig then
        // reads it.
        JSONObject param = JSONObject.fromObject(checkParamJson);
        if (checkConfigId != null) {
            param.put("checkConfigId", checkConfigId);
        }
        DynamicObject checkConfig = getCheckConfig(param);
        if (checkConfig == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("没有找到合法性检查配置。", "CheckHelper_0", "macc-sca-algox"));
        }
        // start is taken before the scope is built, so usetime covers the period lookup and every
        // rule query but not the saves.
        Date start = new Date();
        Scope scope = new Scope(param);
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("sca_calcreport");
        // The report id is generated before saving because each failing entry's detail record
        // stores it as checkresult.
        Long reportId = DBServiceHelper.genGlobalLongId();
        report.set("id", reportId);
        report.set("taskname", checkConfig.getString("name"));
        report.set("reporttype", checkConfig.getString("type"));
        report.set("accountorg", scope.orgId);
        report.set("period", scope.periodId);
        DynamicObjectCollection entrys = report.getDynamicObjectCollection("entryentity");
        List<DynamicObject> details = new ArrayList<>(16);
        int noPass = 0;
        int seq = 1;
        for (DynamicObject configEntry : checkConfig.getDynamicObjectCollection("entryentity")) {
            DynamicObject checkItem = configEntry.getDynamicObject("checkitem");
            // Items that are missing or have enable "0" get no entry at all, so seq stays
            // contiguous over the items actually run.
            if (checkItem == null || "0".equals(checkItem.getString("enable"))) {
                continue;
            }
            Long checkItemId = checkItem.getLong("id");
            String itemName = checkItem.getString("name");
            List<String[]> errors = runCheckItem(checkItemId, scope);
            DynamicObject entry = entrys.addNew();
            Long entryId = DBServiceHelper.genGlobalLongId();
            entry.set("id", entryId);
            entry.set("seq", seq++);
            entry.set("detailstep", itemName);
            entry.set("checkitem", checkItemId);
            // Example: three enabled items where only the second returns two errors give seq 1, 2,
            // 3, statuses 4, 3, 4 and error counts 0, 2, 0. noPass is 1, and one detail record
            // with two rows is built.
            entry.set("dtstatus", errors.isEmpty() ? STATUS_PASS : STATUS_NOPASS);
            entry.set("errorcount", errors.size());
            if (!errors.isEmpty()) {
                // noPass counts failing items, not individual errors.
                noPass++;
                details.add(buildDetail(entryId, reportId, checkItemId, itemName, errors));
            }
        }
        JSONObject result = new JSONObject();
        result.accumulate("checkResultId", reportId);
        result.accumulate("checkNoPassCount", noPass);
        // checkRemaindCount is always written as 0.
        result.accumulate("checkRemaindCount", 0);
        report.set("nextpagepara", result.toString());
        report.set("usetime", TimeUtils.getSecond(start, new Date()));
        SaveServiceHelper.save(new DynamicObject[] { report });
        // The detail save is skipped when every item passed.
        if (!details.isEmpty()) {
            SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        }
        return reportId;
    }

    /**
     * 检查结果中不通过的检查项数
     */
    public static int getNoPassCount(Long checkResultId) {
        // The query returns one row per report entry; an unknown report id gives no rows and a
        // count of 0.
        int count = 0;
        for (DynamicObject row : QueryServiceHelper.query("sca_calcreport", "entryentity.dtstatus dtstatus",
                new QFilter[] { new QFilter("id", "=", checkResultId) })) {
            if (STATUS_NOPASS.equals(row.getString("dtstatus"))) {
                count++;
            }
        }
        return count;
    }

    /**
     * 所列检查项均未检查出错误时为 true（检查结果中没有的检查项视为通过）
     */
    public static boolean getCheckResult(Long checkResultId, Long[] checkItemIds) {
        // checkItemIds must not be null; an empty array means nothing is compared and the result
        // is true.
        Set<Long> itemIds = new HashSet<>(16);
        for (Long checkItemId : checkItemIds) {
            itemIds.add(checkItemId);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_calcreport", "entryentity.checkitem checkitem,entryentity.dtstatus dtstatus",
                new QFilter[] { new QFilter("id", "=", checkResultId) });
        for (DynamicObject row : rows) {
            // False comes only from an entry with status 3 whose item is in the list.
            if (itemIds.contains(row.getLong("checkitem")) && STATUS_NOPASS.equals(row.getString("dtstatus"))) {
                return false;
            }
        }
        return true;
    }

    private static DynamicObject getCheckConfig(JSONObject param) {
        Object configId = param.opt("checkConfigId");
        // Without an explicit config id, the task record's task configuration is used; optLong
        // gives 0 when taskRecordId is absent.
        if (configId == null || String.valueOf(configId).isEmpty()) {
            Long taskRecordId = param.optLong("taskRecordId");
            DynamicObject record = QueryServiceHelper.queryOne("sca_taskrecord", "taskconfig",
                    new QFilter[] { new QFilter("id", "=", taskRecordId) });
            if (record == null) {
                return null;
            }
            DynamicObject config = QueryServiceHelper.queryOne("sca_checkconfig", "id",
                    new QFilter[] { new QFilter("taskconfig", "=", record.getLong("taskconfig")) });
            if (config == null) {
                return null;
            }
            configId = config.getLong("id");
        }
        // The id may arrive as a number or a string, so it goes through String.valueOf. A
        // non-numeric string makes Long.valueOf throw NumberFormatException.
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(String.valueOf(configId)), "sca_checkconfig");
    }

    private static DynamicObject buildDetail(Long entryId, Long reportId, Long checkItemId, String itemName, List<String[]> errors) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("sca_checkdetail");
        detail.set("id", entryId);
        detail.set("checkresult", reportId);
        detail.set("checkitem", checkItemId);
        detail.set("checkname", itemName);
        DynamicObjectCollection rows = detail.getDynamicObjectCollection("entryentity");
        int seq = 1;
        // error[0] becomes the bill number and error[1] the description; rows are numbered from 1
        // in list order.
        for (String[] error : errors) {
            DynamicObject row = rows.addNew();
            row.set("seq", seq++);
            row.set("billno", error[0]);
            row.set("description", error[1]);
        }
        return detail;
    }

    /**
     * 执行一个检查项，返回不合法的 [单据编号, 说明]
     */
    private static List<String[]> runCheckItem(Long checkItemId, Scope scope) {
        // Ids are compared with equals in this fixed order, and the first matching constant
        // decides the rule.
        if (WipCalcCheck.PLANNEDOUTPUTBILLAUDIT.equals(checkItemId)) {
            return unaudited(scope, "cad_plannedoutputbill", "accountorg", "bizdate", true,
                    ResManager.loadKDString("计划产量单%s未审核。", "CheckHelper_1", "macc-sca-algox"));
        }
        if (WipCalcCheck.FACTNEDOUTPUTBILLAUDIT.equals(checkItemId)) {
            return unaudited(scope, "cad_factnedoutputbill", "org", "bookdate", true,
                    ResManager.loadKDString("完工产量单%s未审核。", "CheckHelper_2", "macc-sca-algox"));
        }
        if (WipCalcCheck.MATUSECOLLECTAUDIT.equals(checkItemId)) {
            // With appNum "aca" the aca entity is checked; every other value uses
            // sca_matusecollect.
            return unaudited(scope, "aca".equals(scope.appNum) ? "aca_matusecollect" : "sca_matusecollect", "org", "bookdate", true,
                    ResManager.loadKDString("材料耗用归集单%s未审核。", "CheckHelper_3", "macc-sca-algox"));
        }
        if (WipCalcCheck.RESOURCEUSEBILLAUDIT.equals(checkItemId)) {
            return unaudited(scope, "sca_resourceuse", "org", "bookdate", true,
                    ResManager.loadKDString("资源耗用单%s未审核。", "CheckHelper_4", "macc-sca-algox"));
        }
        if (WipCalcCheck.MFGFEEBILLAUDIT.equals(checkItemId)) {
            // hasAppNum is false here, so these bills are filtered by org, dates, cost centers and
            // production orgs only.
            return unaudited(scope, "sca_mfgfeebill", "org", "bizdate", false,
                    ResManager.loadKDString("制造费用归集单%s未审核。", "CheckHelper_5", "macc-sca-algox"));
        }
        if (WipCalcCheck.MATALLOCSTD.equals(checkItemId)) {
            return matAllocStd(scope);
        }
        if (WipCalcCheck.MFGFEEALLOCSTD.equals(checkItemId)) {
            return mfgFeeAllocStd(scope);
        }
        if (WipCalcCheck.PLANNEDOUTPUTBILLMAT.equals(checkItemId)) {
            return plannedMatCostInfo(scope);
        }
        if (WipCalcCheck.RESOURCEUSEPRICE.equals(checkItemId)) {
            return resourcePrice(scope);
        }
        // An item with no rule fails with a single error that has an empty bill number, so it
        // still gets a detail record.
        List<String[]> errors = new ArrayList<>(1);
        errors.add(new String[] { "", ResManager.loadKDString("该检查项没有检查规则。", "CheckHelper_6", "macc-sca-algox") });
        return errors;
    }

    /**
     * 范围内（组织、期间、成本中心、生产组织）未审核的单据
     */
    private static List<String[]> unaudited(Scope scope, String entity, String orgField, String dateField, boolean hasAppNum, String tip) {
        List<QFilter> filters = scope.billFilters(orgField, dateField, hasAppNum);
        // Status C is taken as audited, so any other status makes a bill an error.
        filters.add(new QFilter("billstatus", "!=", "C"));
        // Keying by bill number drops repeated rows for the same bill and keeps the billno order
        // of the query.
        Map<String, String[]> errors = new LinkedHashMap<>(16);
        for (DynamicObject bill : QueryServiceHelper.query(entity, "billno", filters.toArray(new QFilter[0]), "billno")) {
            String billno = bill.getString("billno");
            errors.put(billno, new String[] { billno, String.format(tip, billno) });
        }
        return new ArrayList<>(errors.values());
    }

    /**
     * 本期共耗材料的分配单（没有成本对象、非直接耗用），其成本中心没有已审核的材料分配标准
     */
    private static List<String[]> matAllocStd(Scope scope) {
        List<QFilter> filters = new ArrayList<>(8);
        // Unlike the other rules, this one filters by cost account and period id instead of dates,
        // and adds no production-org or appnum filter.
        filters.add(new QFilter("org", "=", scope.orgId));
        filters.add(new QFilter("costaccount", "=", scope.costAccountId));
        filters.add(new QFilter("period", "=", scope.periodId));
        filters.add(new QFilter("costobject", "=", 0L));
        filters.add(new QFilter("usetype", "!=", "2"));
        if (!scope.costCenterIds.isEmpty()) {
            filters.add(new QFilter("costcenter", "in", scope.costCenterIds));
        }
        String matAllocEntity = "aca".equals(scope.appNum) ? "aca_matalloc" : "sca_matalloc";
        DynamicObjectCollection allocs = QueryServiceHelper.query(matAllocEntity, "billno,costcenter,costcenter.name ccname",
                filters.toArray(new QFilter[0]), "billno");
        // With no bills, the standards are not queried and the item passes.
        if (allocs.isEmpty()) {
            return new ArrayList<>(0);
        }
        Set<Long> ccIds = new HashSet<>(16);
        allocs.forEach(row -> ccIds.add(row.getLong("costcenter")));
        Set<Long> withStd = new HashSet<>(16);
        // Only audited standards count; a cost center is in withStd if any audited standard entry
        // names it.
        QueryServiceHelper.query("sca_matallocstd", "allocentry.costcenter costcenter",
                new QFilter[] { new QFilter("allocentry.costcenter", "in", ccIds), new QFilter("billstatus", "=", "C") })
                .forEach(row -> withStd.add(row.getLong("costcenter")));
        String tip = ResManager.loadKDString("材料耗用分配单%1$s的成本中心%2$s没有设置材料分配标准。", "CheckHelper_7", "macc-sca-algox");
        List<String[]> errors = new ArrayList<>(16);
        for (DynamicObject alloc : allocs) {
            // Each returned row without a standard gives its own error, so a bill listed in
            // several rows can be reported more than once.
            if (!withStd.contains(alloc.getLong("costcenter"))) {
                errors.add(new String[] { alloc.getString("billno"), String.format(tip, alloc.getString("billno"), alloc.getString("ccname")) });
            }
        }
        return errors;
    }

    /**
     * 范围内制造费用归集单的成本中心没有已审核的制造费用分配标准
     */
    private static List<String[]> mfgFeeAllocStd(Scope scope) {
        // No billstatus filter is added, so unaudited fee bills are checked too.
        List<QFilter> filters = scope.billFilters("org", "bizdate", false);
        DynamicObjectCollection bills = QueryServiceHelper.query("sca_mfgfeebill", "billno,costcenter,costcenter.name ccname",
                filters.toArray(new QFilter[0]), "billno");
        if (bills.isEmpty()) {
            return new ArrayList<>(0);
        }
        Set<Long> ccIds = new HashSet<>(16);
        bills.forEach(row -> ccIds.add(row.getLong("costcenter")));
        Set<Long> withStd = new HashSet<>(16);
        QueryServiceHelper.query("sca_mfgfeeallocstdnew", "costcenter",
                new QFilter[] { new QFilter("costcenter", "in", ccIds), new QFilter("billstatus", "=", "C") })
                .forEach(row -> withStd.add(row.getLong("costcenter")));
        String tip = ResManager.loadKDString("制造费用归集单%1$s的成本中心%2$s没有设置制造费用分配标准。", "CheckHelper_8", "macc-sca-algox");
        List<String[]> errors = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            if (!withStd.contains(bill.getLong("costcenter"))) {
                errors.add(new String[] { bill.getString("billno"), String.format(tip, bill.getString("billno"), bill.getString("ccname")) });
            }
        }
        return errors;
    }

    /**
     * 范围内已审核计划产量单的物料没有物料成本信息
     */
    private static List<String[]> plannedMatCostInfo(Scope scope) {
        List<QFilter> filters = scope.billFilters("accountorg", "bizdate", true);
        filters.add(new QFilter("billstatus", "=", "C"));
        DynamicObjectCollection bills = QueryServiceHelper.query("cad_plannedoutputbill", "billno,material,material.name matname",
                filters.toArray(new QFilter[0]), "billno");
        if (bills.isEmpty()) {
            return new ArrayList<>(0);
        }
        Set<Long> materialIds = new HashSet<>(16);
        bills.forEach(row -> materialIds.add(row.getLong("material")));
        Set<Long> withCostInfo = new HashSet<>(16);
        // Any material cost info record counts, whatever its status.
        QueryServiceHelper.query("cad_matcostinfo", "material", new QFilter[] { new QFilter("material", "in", materialIds) })
                .forEach(row -> withCostInfo.add(row.getLong("material")));
        String tip = ResManager.loadKDString("计划产量单%1$s的物料%2$s没有物料成本信息。", "CheckHelper_9", "macc-sca-algox");
        List<String[]> errors = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            if (!withCostInfo.contains(bill.getLong("material"))) {
                errors.add(new String[] { bill.getString("billno"), String.format(tip, bill.getString("billno"), bill.getString("matname")) });
            }
        }
        return errors;
    }

    /**
     * 范围内已审核资源耗用单的资源没有已审核的资源价格
     */
    private static List<String[]> resourcePrice(Scope scope) {
        List<QFilter> filters = scope.billFilters("org", "bookdate", true);
        filters.add(new QFilter("billstatus", "=", "C"));
        DynamicObjectCollection bills = QueryServiceHelper.query("sca_resourceuse", "billno,resource,resource.name resname",
                filters.toArray(new QFilter[0]), "billno");
        if (bills.isEmpty()) {
            return new ArrayList<>(0);
        }
        Set<Long> resourceIds = new HashSet<>(16);
        bills.forEach(row -> resourceIds.add(row.getLong("resource")));
        Set<Long> withPrice = new HashSet<>(16);
        // Only audited resource rates count as a price.
        QueryServiceHelper.query("cad_resourcerate", "resource",
                new QFilter[] { new QFilter("resource", "in", resourceIds), new QFilter("billstatus", "=", "C") })
                .forEach(row -> withPrice.add(row.getLong("resource")));
        String tip = ResManager.loadKDString("资源耗用单%1$s的资源%2$s没有资源价格。", "CheckHelper_10", "macc-sca-algox");
        List<String[]> errors = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            if (!withPrice.contains(bill.getLong("resource"))) {
                errors.add(new String[] { bill.getString("billno"), String.format(tip, bill.getString("billno"), bill.getString("resname")) });
            }
        }
        return errors;
    }

    /**
     * 检查范围
     */
    private static class Scope {
        private final Long orgId;
        private final Long costAccountId;
        private final Long periodId;
        private final Date startDate;
        private final Date endDate;
        private final Set<Long> costCenterIds;
        private final Set<Long> manuOrgIds;
        private final String appNum;

        Scope(JSONObject param) {
            // The keys org, costaccount and period win over orgId, costAcctId and periodId. When
            // both are absent, the id is 0.
            orgId = param.optLong("org", param.optLong("orgId"));
            costAccountId = param.optLong("costaccount", param.optLong("costAcctId"));
            periodId = param.optLong("period", param.optLong("periodId"));
            Date begin = parseDate(param.optString("startDate"));
            Date end = parseDate(param.optString("endDate"));
            // Period dates fill only the missing bound, so a given startDate stays even when
            // endDate comes from bd_period.
            if ((begin == null || end == null) && periodId != 0L) {
                DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate",
                        new QFilter[] { new QFilter("id", "=", periodId) });
                if (period != null) {
                    begin = begin == null ? period.getDate("begindate") : begin;
                    end = end == null ? period.getDate("enddate") : end;
                }
            }
            startDate = begin;
            // The end bound is moved one day later and passed to TimeUtils.getDayStartTime, so the
            // exclusive "<" filter in billFilters can take in the whole end day.
            endDate = end == null ? null : TimeUtils.getDayStartTime(new Date(end.getTime() + 24L * 3600 * 1000));
            Set<Long> ccs = toIds(param.opt("costcenters"));
            ccs.addAll(toIds(param.opt("costCenterIds")));
            // costcenters and costCenterIds are merged; entrycostcenters is read only when both
            // give no ids.
            costCenterIds = ccs.isEmpty() ? toIds(param.opt("entrycostcenters")) : ccs;
            manuOrgIds = toIds(param.opt("manuOrgIds"));
            String app = param.optString("appNum");
            // A missing, empty or "null" appNum becomes "sca".
            appNum = app == null || app.isEmpty() || "null".equals(app) ? "sca" : app;
        }

        /**
         * Returns a new mutable list on each call so rule methods can append their own filters.
         * The org filter is always present, even when orgId is 0.
         */
        List<QFilter> billFilters(String orgField, String dateField, boolean hasAppNum) {
            List<QFilter> filters = new ArrayList<>(8);
            filters.add(new QFilter(orgField, "=", orgId));
            if (startDate != null) {
                filters.add(new QFilter(dateField, ">=", startDate));
            }
            if (endDate != null) {
                filters.add(new QFilter(dateField, "<", endDate));
            }
            if (!costCenterIds.isEmpty()) {
                filters.add(new QFilter("costcenter", "in", costCenterIds));
            }
            if (!manuOrgIds.isEmpty()) {
                filters.add(new QFilter("manuorg", "in", manuOrgIds));
            }
            if (hasAppNum) {
                filters.add(new QFilter("appnum", "=", appNum));
            }
            return filters;
        }

        private static Date parseDate(String text) {
            if (text == null || text.isEmpty() || "null".equals(text)) {
                return null;
            }
            try {
                // Text longer than 10 characters uses the date-time pattern. A "yyyy-MM-dd" value
                // is exactly 10 characters and parses as midnight of that day. Unparsable text
                // gives null and may then be replaced by the period date.
                return new SimpleDateFormat(text.length() > 10 ? DATE_PATTERN : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                return null;
            }
        }

        private static Set<Long> toIds(Object value) {
            Set<Long> ids = new HashSet<>(16);
            if (value instanceof Collection) {
                for (Object id : (Collection<?>) value) {
                    // Null and empty elements are skipped; a non-numeric element makes
                    // Long.valueOf throw NumberFormatException.
                    if (id != null && !String.valueOf(id).isEmpty()) {
                        ids.add(Long.valueOf(String.valueOf(id)));
                    }
                }
            } else if (value instanceof String && ((String) value).startsWith("[")) {
                ids.addAll(toIds(JSONArray.fromObject(value)));
            }
            return ids;
        }
    }
}
