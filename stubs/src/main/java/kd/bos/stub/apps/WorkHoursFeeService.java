// Stand-in for the service-cost-accounting application's service macc/eca/WorkHoursFeeService: collects audited work-hour sheets (eca_workhours) of a period into work-hours fee bills (eca_workhoursfee).
package kd.bos.stub.apps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WorkHoursFeeService {
    private static final String FEE = "eca_workhoursfee";

    /**
     * One fee bill per cost center of the org for the cost account and period, with a row per audited work-hour sheet row
     * dated in the period that no fee bill holds yet (amount = hours x hourly rate). No cost centers given: no data-rule
     * restriction, every cost center of the org. "successQty" counts the bills made.
     */
    public Map<String, String> importWorkHoursFee(Long orgId, Long costAccountId, Long periodId, List<Long> costCenterIds, String appNum,
            Map<String, Object> params) {
        Map<String, String> reply = new HashMap<>();
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,begindate,enddate", new QFilter[] { new QFilter("id", "=", periodId) });
        if (period == null) {
            reply.put("successQty", "0");
            return reply;
        }
        Set<Long> collected = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(FEE, "entryentity.srcentryid srcentryid",
                new QFilter[] { new QFilter("org", "=", orgId), new QFilter("costaccount", "=", costAccountId) })) {
            collected.add(row.getLong("srcentryid"));
        }
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("billstatus", "=", "C"))
                .and(new QFilter("bizdate", ">=", period.getDate("begindate"))).and(new QFilter("bizdate", "<=", period.getDate("enddate")));
        if (costCenterIds != null && !costCenterIds.isEmpty()) {
            filter.and(new QFilter("costcenter", "in", costCenterIds));
        }
        QFilter[] filters = { filter };
        DynamicObjectCollection sheets = QueryServiceHelper.query("eca_workhours",
                "id,billno,costcenter,entryentity.id entryid,entryentity.costobject costobject,entryentity.workhours workhours,entryentity.price price",
                filters, "costcenter,billno");
        Map<Long, DynamicObject> bills = new LinkedHashMap<>();
        for (DynamicObject sheet : sheets) {
            if (collected.contains(sheet.getLong("entryid"))) {
                continue;
            }
            Long costCenterId = sheet.getLong("costcenter");
            DynamicObject bill = bills.computeIfAbsent(costCenterId, cc -> newBill(orgId, costAccountId, periodId, cc, appNum));
            DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
            BigDecimal hours = sheet.getBigDecimal("workhours");
            BigDecimal price = sheet.getBigDecimal("price");
            BigDecimal amount = hours.multiply(price);
            entry.set("costobject", sheet.get("costobject"));
            entry.set("workhours", hours);
            entry.set("price", price);
            entry.set("amount", amount);
            entry.set("srcbillid", sheet.get("id"));
            entry.set("srcbillno", sheet.get("billno"));
            entry.set("srcentryid", sheet.get("entryid"));
            bill.set("amount", bill.getBigDecimal("amount").add(amount));
        }
        if (!bills.isEmpty()) {
            SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
        }
        reply.put("successQty", String.valueOf(bills.size()));
        return reply;
    }

    private static DynamicObject newBill(Long orgId, Long costAccountId, Long periodId, Long costCenterId, String appNum) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(FEE);
        bill.set("org", orgId);
        bill.set("costaccount", costAccountId);
        bill.set("period", periodId);
        bill.set("costcenter", costCenterId);
        bill.set("appnum", appNum);
        bill.set("amount", BigDecimal.ZERO);
        bill.set("billstatus", "A");
        bill.set("createtime", new Date());
        bill.set("billno", CodeRuleServiceHelper.getNumber(FEE, bill, String.valueOf(orgId)));
        return bill;
    }
}
