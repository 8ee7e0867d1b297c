// Stand-in of the cost-accounting-base application's class kd.macc.cad.servicehelper.ResourceUseServiceHelper (resource-use collection from the audited shop-floor process reports).
package kd.macc.cad.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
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

public class ResourceUseServiceHelper {
    private static final String SOURCE = "sfc_processreportbill";
    private static final String TARGET = "sca_resourceuse";

    /**
     * Collects resource use (sca_resourceuse) from the audited process reports of the current period: one bill per
     * report, cost center and resource, with one row per reported production order row (its cost object, operation and
     * hours). Reports already collected for the cost center and resource are skipped. The user id is not used (the
     * scheduled callers pass null).
     */
    public static Map<String, String> importResourceUse(Long userId, Long orgId, List<Long> costCenterIds, List<Long> manuOrgIds, String appNum) {
        Date[] period = CollectImport.currentPeriodRange(orgId, appNum);
        if (period == null) {
            return CollectImport.error(CollectImport.noPeriodMessage());
        }
        Set<Long> costCenters = CollectImport.costCentersOfOrg(orgId, costCenterIds);
        CollectImport run = new CollectImport(orgId, appNum, TARGET);
        if (costCenters.isEmpty()) {
            return run.reply();
        }
        DynamicObject[] reports = BusinessDataServiceHelper.load(SOURCE,
                "id,billno,org,biztime,sumentry.opra,sumentry.resource,sumentry.manufacturenun,sumentry.manufacturerow,sumentry.hours",
                new QFilter[]{new QFilter("billstatus", "=", "C"), new QFilter("biztime", ">=", period[0]), new QFilter("biztime", "<=", period[1])});
        Set<String> orderNos = new LinkedHashSet<>();
        for (DynamicObject report : reports) {
            for (DynamicObject row : report.getDynamicObjectCollection("sumentry")) {
                if (!CollectImport.isBlank(row.getString("manufacturenun"))) {
                    orderNos.add(row.getString("manufacturenun"));
                }
            }
        }
        Map<String, DynamicObject> costObjects = CollectImport.costObjectsOfOrders(orgId, orderNos);
        Long billType = CollectImport.billTypeOf(SOURCE);
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject report : reports) {
            Map<String, DynamicObject> byKey = new LinkedHashMap<>();
            for (DynamicObject row : report.getDynamicObjectCollection("sumentry")) {
                String orderNo = row.getString("manufacturenun");
                int seq = row.getInt("seq");
                if (CollectImport.isBlank(orderNo)) {
                    continue;
                }
                DynamicObject co = CollectImport.costObjectOf(costObjects, orderNo, row.getInt("manufacturerow"), 0L);
                if (co == null) {
                    run.failed(SOURCE, report.getString("billno"), seq, String.format(ResManager.loadKDString(
                            "生产工单%s没有对应的成本核算对象。", "ResourceUseServiceHelper_0", "macc-cad-servicehelper"), orderNo));
                    continue;
                }
                long costCenterId = co.getLong("costcenter");
                long resourceId = row.getLong("resource_id");
                long manuOrg = co.getLong("manuorg");
                if (!costCenters.contains(costCenterId)
                        || manuOrgIds != null && !manuOrgIds.isEmpty() && manuOrg != 0L && !manuOrgIds.contains(manuOrg)
                        || QueryServiceHelper.exists(TARGET, new QFilter[]{new QFilter("srcbillid", "=", report.getPkValue()),
                        new QFilter("costcenter", "=", costCenterId), new QFilter("resource", "=", resourceId)})) {
                    continue;
                }
                DynamicObject bill = byKey.computeIfAbsent(costCenterId + "@" + resourceId, k -> {
                    DynamicObject b = BusinessDataServiceHelper.newDynamicObject(TARGET);
                    b.set("org", orgId);
                    b.set("costcenter", costCenterId);
                    b.set("manuorg", manuOrg == 0L ? null : Long.valueOf(manuOrg));
                    b.set("resource", resourceId == 0L ? null : Long.valueOf(resourceId));
                    b.set("bizdate", report.getDate("biztime"));
                    b.set("bookdate", report.getDate("biztime"));
                    b.set("source", "SYS");
                    b.set("srcbillid", report.getPkValue());
                    b.set("srcbilltype", billType);
                    b.set("appnum", appNum);
                    b.set("billstatus", "A");
                    return b;
                });
                DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
                DynamicObject target = rows.addNew();
                BigDecimal hours = row.getBigDecimal("hours") == null ? BigDecimal.ZERO : row.getBigDecimal("hours");
                target.set("costobject", co.getLong("id"));
                target.set("opra", row.getLong("opra_id") == 0L ? null : Long.valueOf(row.getLong("opra_id")));
                target.set("facthour", hours);
                target.set("factuse", hours);
                target.set("sotype", co.getString("sotype"));
                target.set("srcbillnumber", orderNo);
                target.set("srcbillrow", co.getInt("srcbillrow"));
                run.imported(SOURCE, report.getString("billno"), seq);
            }
            bills.addAll(byKey.values());
        }
        run.save(TARGET, bills);
        return run.reply();
    }
}
