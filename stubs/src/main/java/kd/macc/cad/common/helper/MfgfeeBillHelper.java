// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.MfgfeeBillHelper (manufacturing-fee bill import from the general ledger by the import schemes).
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.output.ExecuteResult;

public class MfgfeeBillHelper {
    private static final String PROJECT = "macc-cad-common";

    /**
     * Imports manufacturing-fee bills from the general ledger: for each cost account, the audited import schemes
     * (sca_mfgfeeimpsch, source system gl) of the org name source accounts; the rows of the audited vouchers of the org
     * in the account's current period (params "costAccountId" → period id) on those accounts become fee rows. The cost
     * center and expense item of a row are the scheme row's when it fixes them (FIXED), else the voucher row's (MATCH).
     * One bill (sca_mfgfeebill / aca_mfgfeebill by params "appnum") per cost account, cost center and expense item; its
     * total is the sum of the rows' local debit amounts and its source ids are the vouchers' joined by "@". Voucher rows
     * already imported, and rows whose cost center is not among costCenterIds (0 stands for "no cost center"), are skipped.
     */
    public static ExecuteResult importMfgFeeBillBySys(Long orgId, Set<Long> costAccountIds, List<Object> costCenterIds, Map<String, Object> params) {
        ExecuteResult result = new ExecuteResult();
        String appNum = params == null ? null : (String) params.get("appnum");
        String entity = "aca".equals(appNum) ? "aca_mfgfeebill" : "sca_mfgfeebill";
        Set<Long> costCenters = new HashSet<>();
        if (costCenterIds != null) {
            for (Object id : costCenterIds) {
                costCenters.add(Long.valueOf(String.valueOf(id)));
            }
        }
        DynamicObject glSystem = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter[]{new QFilter("number", "=", "gl")});
        List<DynamicObject> bills = new ArrayList<>();
        for (Long costAccountId : costAccountIds == null ? new HashSet<Long>() : costAccountIds) {
            Object periodId = params == null ? null : params.get(String.valueOf(costAccountId));
            DynamicObject period = periodId == null ? null : QueryServiceHelper.queryOne("bd_period", "id,begindate,enddate",
                    new QFilter[]{new QFilter("id", "=", periodId)});
            if (period == null) {
                result.getFalseInfo().put(String.valueOf(costAccountId), ResManager.loadKDString("成本账簿没有当前期间，不能引入。", "MfgfeeBillHelper_0", PROJECT));
                continue;
            }
            DynamicObject[] schemes = BusinessDataServiceHelper.load("sca_mfgfeeimpsch", "id,accountviews,srcbizsys,"
                    + "entryentity.accountview,entryentity.costcentertype,entryentity.costcenter,entryentity.expenseitemtype,"
                    + "entryentity.expenseitem,entryentity.benefcostcentertype,entryentity.benefcostcenter",
                    new QFilter[]{new QFilter("org", "=", orgId), new QFilter("costaccount", "=", costAccountId), new QFilter("billstatus", "=", "C"),
                            new QFilter("srcbizsys.number", "=", "gl")});
            Map<String, DynamicObject> byKey = new LinkedHashMap<>();
            for (DynamicObject scheme : schemes) {
                importScheme(scheme, orgId, costAccountId, period, costCenters, entity, appNum, glSystem, byKey);
            }
            bills.addAll(byKey.values());
        }
        if (!bills.isEmpty()) {
            for (DynamicObject bill : bills) {
                bill.set("billno", CodeRuleServiceHelper.getNumber(entity, bill, String.valueOf(orgId)));
            }
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
        result.addSuccessQty(bills.size());
        result.getSuccessInfo().put("Success", bills.isEmpty()
                ? ResManager.loadKDString("没有需要引入的凭证数据。", "MfgfeeBillHelper_1", PROJECT)
                : String.format(ResManager.loadKDString("引入成功，共生成%s张制造费用归集单。", "MfgfeeBillHelper_2", PROJECT), bills.size()));
        return result;
    }

    private static void importScheme(DynamicObject scheme, Long orgId, Long costAccountId, DynamicObject period, Set<Long> costCenters, String entity,
            String appNum, DynamicObject glSystem, Map<String, DynamicObject> byKey) {
        Map<Long, DynamicObject> rowByAccount = new LinkedHashMap<>();
        Set<Long> accounts = new LinkedHashSet<>();
        for (DynamicObject account : scheme.getDynamicObjectCollection("accountviews")) {
            accounts.add(account.getLong("fbasedataid_id"));
        }
        for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
            long accountId = row.getLong("accountview_id");
            if (accountId != 0L) {
                rowByAccount.put(accountId, row);
                accounts.add(accountId);
            }
        }
        if (accounts.isEmpty()) {
            return;
        }
        Calendar end = Calendar.getInstance();
        end.setTime(period.getDate("enddate"));
        end.add(Calendar.DAY_OF_MONTH, 1);
        DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", "id,billno,bizdate,entries.account,entries.costcenter,"
                + "entries.expenseitem,entries.debitlocal", new QFilter[]{new QFilter("org", "=", orgId), new QFilter("billstatus", "=", "C"),
                new QFilter("bizdate", ">=", period.getDate("begindate")), new QFilter("bizdate", "<", end.getTime())});
        for (DynamicObject voucher : vouchers) {
            for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
                long accountId = entry.getLong("account_id");
                BigDecimal amount = entry.getBigDecimal("debitlocal");
                if (!accounts.contains(accountId) || amount == null || amount.signum() == 0
                        || QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("mfgfeebillentry.voucherentry", "=", entry.getPkValue())})) {
                    continue;
                }
                DynamicObject schemeRow = rowByAccount.get(accountId);
                long costCenterId = pick(schemeRow, "costcentertype", "costcenter", entry.getLong("costcenter_id"));
                long expenseItemId = pick(schemeRow, "expenseitemtype", "expenseitem", entry.getLong("expenseitem_id"));
                long benefCostCenterId = pick(schemeRow, "benefcostcentertype", "benefcostcenter", 0L);
                if (!costCenters.contains(costCenterId)) {
                    continue;
                }
                DynamicObject bill = byKey.computeIfAbsent(costAccountId + "@" + costCenterId + "@" + expenseItemId, k -> {
                    DynamicObject b = BusinessDataServiceHelper.newDynamicObject(entity);
                    b.set("org", orgId);
                    b.set("costaccount", costAccountId);
                    b.set("period", period.getLong("id"));
                    b.set("costcenter", costCenterId == 0L ? null : Long.valueOf(costCenterId));
                    b.set("expenseitem", expenseItemId == 0L ? null : Long.valueOf(expenseItemId));
                    b.set("srcsys", glSystem == null ? null : glSystem.getLong("id"));
                    b.set("bizdate", period.getDate("enddate"));
                    b.set("totalamount", BigDecimal.ZERO);
                    b.set("srcbillid", "");
                    b.set("srcbillnum", "");
                    b.set("billstatus", "A");
                    return b;
                });
                bill.set("totalamount", bill.getBigDecimal("totalamount").add(amount));
                join(bill, "srcbillid", voucher.getString("id"));
                join(bill, "srcbillnum", voucher.getString("billno"));
                DynamicObject row = bill.getDynamicObjectCollection("mfgfeebillentry").addNew();
                row.set("voucherentry", entry.getPkValue());
                row.set("benefcostcenter", benefCostCenterId == 0L ? null : Long.valueOf(benefCostCenterId));
            }
        }
    }

    /** The scheme row's value when its way is FIXED, else the voucher's. */
    private static long pick(DynamicObject schemeRow, String wayKey, String valueKey, long voucherValue) {
        if (schemeRow != null && "FIXED".equals(schemeRow.getString(wayKey))) {
            return schemeRow.getLong(valueKey + "_id");
        }
        return voucherValue;
    }

    private static void join(DynamicObject bill, String key, String value) {
        String old = bill.getString(key);
        if (old == null || old.isEmpty()) {
            bill.set(key, value);
        } else if (!("@" + old + "@").contains("@" + value + "@")) {
            bill.set(key, old + "@" + value);
        }
    }
}
