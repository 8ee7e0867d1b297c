// Stand-in of the cost-accounting-base application's class kd.macc.cad.servicehelper.PlannedOutputServiceHelper (planned output taken from the production orders of the cost objects).
package kd.macc.cad.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PlannedOutputServiceHelper {

    /**
     * Imports planned output (cad_plannedoutputbill): for each cost object of the cost centers that was generated
     * from a production order row (source type PB), one bill with the order row's quantity, dated on the order's
     * creation time. Cost objects that already have a planned output bill are skipped. The third, fourth and last
     * arguments are passed as null by the callers.
     */
    public static Map<String, String> importPlannedOut(Long orgId, List<Long> costCenterIds, Object third, Object fourth, String appNum, Object last) {
        Set<Long> costCenters = CollectImport.costCentersOfOrg(orgId, costCenterIds);
        CollectImport run = new CollectImport(orgId, appNum, "cad_plannedoutputbill");
        if (costCenters.isEmpty()) {
            return run.reply();
        }
        QFilter[] coFilters = new QFilter[]{new QFilter("org", "=", orgId), new QFilter("costcenter", "in", costCenters),
                new QFilter("sotype", "=", "PB"), new QFilter("bizstatus", "=", "A")};
        List<DynamicObject> costObjects = new ArrayList<>();
        Set<String> orderNos = new LinkedHashSet<>();
        for (DynamicObject co : QueryServiceHelper.query("cad_costobject", "id,srcbillnumber,srcbillrow,material,material.baseunit baseunit,costcenter,manuorg", coFilters)) {
            if (!QueryServiceHelper.exists("cad_plannedoutputbill", new QFilter[]{new QFilter("costobject", "=", co.getLong("id"))})) {
                costObjects.add(co);
                orderNos.add(co.getString("srcbillnumber"));
            }
        }
        Map<String, DynamicObject> orderRows = new HashMap<>();
        if (!orderNos.isEmpty()) {
            for (DynamicObject order : BusinessDataServiceHelper.load("pom_mftorder", "billno,createtime,treeentryentity.qty",
                    new QFilter[]{new QFilter("billno", "in", orderNos), new QFilter("billstatus", "=", "C")})) {
                for (DynamicObject row : order.getDynamicObjectCollection("treeentryentity")) {
                    orderRows.put(order.getString("billno") + "#" + row.getInt("seq"), row);
                }
                orderRows.put(order.getString("billno"), order);
            }
        }
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject co : costObjects) {
            String orderNo = co.getString("srcbillnumber");
            int orderRow = co.getInt("srcbillrow");
            DynamicObject row = orderRows.get(orderNo + "#" + orderRow);
            if (row == null) {
                run.failed("cad_costobject", orderNo, orderRow, ResManager.loadKDString("没有找到已审核的来源生产工单行。",
                        "PlannedOutputServiceHelper_0", "macc-cad-servicehelper"));
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cad_plannedoutputbill");
            bill.set("accountorg", orgId);
            bill.set("manuorg", co.getLong("manuorg") == 0L ? null : Long.valueOf(co.getLong("manuorg")));
            bill.set("costcenter", co.getLong("costcenter"));
            bill.set("costobject", co.getLong("id"));
            bill.set("material", co.getLong("material") == 0L ? null : Long.valueOf(co.getLong("material")));
            bill.set("baseunit", co.getLong("baseunit") == 0L ? null : Long.valueOf(co.getLong("baseunit")));
            bill.set("bizdate", orderRows.get(orderNo).getDate("createtime"));
            bill.set("qty", row.getBigDecimal("qty"));
            bill.set("billstatus", "C");
            bill.set("appnum", appNum);
            bills.add(bill);
            run.imported("pom_mftorder", orderNo, orderRow);
        }
        run.save("cad_plannedoutputbill", bills);
        return run.reply();
    }
}
