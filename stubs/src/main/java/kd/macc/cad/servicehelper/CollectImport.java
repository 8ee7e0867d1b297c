// Stand-in of the cost-accounting-base application's collection import machinery shared by the kd.macc.cad.servicehelper importers: period, cost objects of production orders, collection report and reply map.
package kd.macc.cad.servicehelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * One import run: collects what happened to each source row and ends in the reply map the callers read
 * ("type", "msg", "successQty", "colReportId") and a collection report (cad_colreport) listing the rows.
 */
final class CollectImport {
    private static final String PROJECT = "macc-cad-servicehelper";

    private final Long orgId;
    private final String appNum;
    private final String collEntity;
    private final List<Object[]> rows = new ArrayList<>();
    private int successQty;
    private int failQty;

    CollectImport(Long orgId, String appNum, String collEntity) {
        this.orgId = orgId;
        this.appNum = appNum;
        this.collEntity = collEntity;
    }

    /** A source row turned into (part of) a collection bill. */
    void imported(String srcEntity, String srcBillNo, int srcRow) {
        rows.add(new Object[]{srcEntity, srcBillNo, srcRow, "S", ""});
    }

    /** A source row that could not be imported, with the reason. */
    void failed(String srcEntity, String srcBillNo, int srcRow, String message) {
        failQty++;
        rows.add(new Object[]{srcEntity, srcBillNo, srcRow, "F", message});
    }

    /** Numbers and saves the new collection bills; they count as imported. */
    void save(String entity, List<DynamicObject> bills) {
        if (bills.isEmpty()) {
            return;
        }
        for (DynamicObject bill : bills) {
            if (bill.getDynamicObjectType().getProperty("billno") != null && isBlank(bill.getString("billno"))) {
                bill.set("billno", CodeRuleServiceHelper.getNumber(entity, bill, String.valueOf(orgId)));
            }
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        successQty += bills.size();
    }

    int getSuccessQty() {
        return successQty;
    }

    /** The reply: "success" when every row was imported, "confirm" (offer the report) when some were not, "error" on a stop. */
    Map<String, String> reply() {
        Map<String, String> reply = new HashMap<>();
        reply.put("successQty", String.valueOf(successQty));
        if (rows.isEmpty()) {
            reply.put("type", "info");
            reply.put("msg", ResManager.loadKDString("没有需要引入的数据。", "CollectImport_0", PROJECT));
            return reply;
        }
        reply.put("colReportId", String.valueOf(saveReport()));
        if (failQty == 0) {
            reply.put("type", "success");
            reply.put("msg", String.format(ResManager.loadKDString("引入成功，共生成%s张单据。", "CollectImport_1", PROJECT), successQty));
        } else {
            reply.put("type", "confirm");
            reply.put("msg", String.format(ResManager.loadKDString("引入完成，生成%1$s张单据，%2$s行来源数据未引入。是否查看归集报告？",
                    "CollectImport_2", PROJECT), successQty, failQty));
        }
        return reply;
    }

    static Map<String, String> error(String msg) {
        Map<String, String> reply = new HashMap<>();
        reply.put("type", "error");
        reply.put("msg", msg);
        reply.put("successQty", "0");
        return reply;
    }

    private Object saveReport() {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("cad_colreport");
        report.set("billno", CodeRuleServiceHelper.getNumber("cad_colreport", report, String.valueOf(orgId)));
        report.set("billstatus", "C");
        report.set("org", orgId);
        report.set("appnum", appNum);
        report.set("collentity", collEntity);
        report.set("createtime", new Date());
        report.set("successqty", successQty);
        report.set("failqty", failQty);
        DynamicObjectCollection entries = report.getDynamicObjectCollection("entryentity");
        for (Object[] row : rows) {
            DynamicObject entry = entries.addNew();
            entry.set("srcentity", row[0]);
            entry.set("srcbillno", row[1]);
            entry.set("srcbillrow", row[2]);
            entry.set("rowstatus", row[3]);
            entry.set("message", row[4]);
        }
        SaveServiceHelper.save(new DynamicObject[]{report});
        return report.getPkValue();
    }

    // ---------------------------------------------------------------- shared look-ups

    /** [begin, end of day of the end] of the current period of the org's default cost account for the app; null when none. */
    static Date[] currentPeriodRange(Long orgId, String appNum) {
        Long costAccountId = OrgHelper.getCostAccountByOrg(orgId, appNum);
        if (costAccountId == null || costAccountId == 0L) {
            return null;
        }
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        if (period == null || period.getDate("begindate") == null || period.getDate("enddate") == null) {
            return null;
        }
        Calendar end = Calendar.getInstance();
        end.setTime(period.getDate("enddate"));
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        end.set(Calendar.MILLISECOND, 999);
        return new Date[]{period.getDate("begindate"), end.getTime()};
    }

    static String noPeriodMessage() {
        return ResManager.loadKDString("核算组织没有已启用的成本账簿或成本账簿没有当前期间，不能引入。", "CollectImport_3", PROJECT);
    }

    /** The given cost centers that belong to the accounting org. */
    static Set<Long> costCentersOfOrg(Long orgId, Collection<Long> costCenterIds) {
        Set<Long> ids = new LinkedHashSet<>();
        if (costCenterIds == null || costCenterIds.isEmpty()) {
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query("bos_costcenter", "id",
                new QFilter[]{new QFilter("id", "in", costCenterIds), new QFilter("accountorg", "=", orgId)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** Cost objects of the accounting org generated from production orders, by "orderNo#row" and by "orderNo@materialId". */
    static Map<String, DynamicObject> costObjectsOfOrders(Long orgId, Collection<String> orderNos) {
        Map<String, DynamicObject> map = new HashMap<>();
        if (orderNos == null || orderNos.isEmpty()) {
            return map;
        }
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId), new QFilter("srcbillnumber", "in", orderNos)};
        for (DynamicObject co : QueryServiceHelper.query("cad_costobject",
                "id,srcbillnumber,srcbillrow,material,costcenter,manuorg,sotype", filters)) {
            map.put(co.getString("srcbillnumber") + "#" + co.getInt("srcbillrow"), co);
            map.putIfAbsent(co.getString("srcbillnumber") + "@" + co.getLong("material"), co);
        }
        return map;
    }

    /** The cost object of a production order row (by row number, else by material); null when none. */
    static DynamicObject costObjectOf(Map<String, DynamicObject> costObjects, String orderNo, int orderRow, long materialId) {
        DynamicObject co = orderRow > 0 ? costObjects.get(orderNo + "#" + orderRow) : null;
        return co != null ? co : costObjects.get(orderNo + "@" + materialId);
    }

    /** Id of the bill type record (bos_billtype) whose bill form is the entity; null when none. */
    static Long billTypeOf(String entity) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_billtype", "id", new QFilter[]{new QFilter("billformid", "=", entity)});
        return row == null ? null : row.getLong("id");
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
