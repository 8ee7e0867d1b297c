// Stand-in for the inventory-costing application's service fi/cal/CalStandardCostDiffBillService: turns finish-difference rows into cost-adjustment bills (cal_costadjustbill).
package kd.bos.stub.apps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CalStandardCostDiffBillService {
    private static final String BILL = "cal_costadjustbill";
    private static final String[] ENTRY_FIELDS = { "material", "mversion", "assist", "baseunit", "invtype", "warehouse", "location", "lot",
            "owner", "srcbillid", "srcbillnum", "srcbillentryid", "srcbizentityobject" };

    /**
     * One saved cost-adjustment bill per source bill and difference type, one entry (with its element sub-entry) per row.
     * The reply is keyed "&lt;source bill id&gt;_&lt;difference type&gt;" with the "id" and "billno" of the bill made for them.
     */
    public Map<String, Map<String, Object>> buildDiffBill(Set<Map<String, Object>> params) {
        Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        List<Map<String, Object>> rows = new ArrayList<>(params);
        rows.sort(Comparator.comparingLong((Map<String, Object> r) -> toLong(r.get("srcbillid"))).thenComparingLong(r -> toLong(r.get("srcentryseq"))));
        for (Map<String, Object> row : rows) {
            groups.computeIfAbsent(row.get("srcbillid") + "_" + row.get("difftype"), k -> new ArrayList<>()).add(row);
        }
        Map<String, DynamicObject> bills = new LinkedHashMap<>();
        for (Map.Entry<String, List<Map<String, Object>>> group : groups.entrySet()) {
            Map<String, Object> first = group.getValue().get(0);
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
            for (String f : new String[] { "calorg", "costaccount", "currency", "billtype", "bizdate", "biztype", "createtype", "difftype", "cstype" }) {
                bill.set(f, first.get(f));
            }
            bill.set("billstatus", "A");
            bill.set("creator", RequestContext.get().getCurrUserId());
            bill.set("createtime", new Date());
            bill.set("billno", CodeRuleServiceHelper.getNumber(BILL, bill, String.valueOf(first.get("calorg"))));
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            for (Map<String, Object> row : group.getValue()) {
                DynamicObject entry = entries.addNew();
                for (String f : ENTRY_FIELDS) {
                    if (row.get(f) != null) {
                        entry.set(f, row.get(f));
                    }
                }
                entry.set("storageorgunit", row.get("owner"));
                BigDecimal amount = row.get("adjustamt") == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(row.get("adjustamt")));
                entry.set("adjustamt", amount);
                DynamicObject element = entry.getDynamicObjectCollection("subentryentity").addNew();
                element.set("costelement", row.get("costelement"));
                element.set("costsubelement", row.get("costsubelement"));
                element.set("sub_adjustamt", amount);
            }
            bills.put(group.getKey(), bill);
        }
        SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Map.Entry<String, DynamicObject> e : bills.entrySet()) {
            Map<String, Object> info = new HashMap<>();
            info.put("id", e.getValue().getPkValue());
            info.put("billno", e.getValue().getString("billno"));
            result.put(e.getKey(), info);
        }
        return result;
    }

    private static long toLong(Object v) {
        return v == null ? 0L : Long.parseLong(String.valueOf(v));
    }
}
