// Stand-in of the cost-accounting-base application's class kd.macc.cad.servicehelper.CostObjectServiceHelper (cost objects generated from released production orders by the cost-object rules).
package kd.macc.cad.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostObjectServiceHelper {
    /** Cost-object source type "by production order". */
    private static final String SOTYPE_ORDER = "PB";

    /**
     * Generates cost objects (cad_costobject) for the rows of audited, released (task status not A) production orders
     * (pom_mftorder) made in the cost centers: one cost object per order row, when the cost-object rule of the cost
     * center (else the org-wide rule) builds cost objects by production order. Rows that already have one are skipped.
     */
    public static Map<String, String> importCostObject(Long userId, Long orgId, List<Long> costCenterIds, List<Long> manuOrgIds, String appNum, Object unused) {
        Set<Long> costCenters = CollectImport.costCentersOfOrg(orgId, costCenterIds);
        CollectImport run = new CollectImport(orgId, appNum, "cad_costobject");
        if (costCenters.isEmpty()) {
            return run.reply();
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("billstatus", "=", "C"));
        if (manuOrgIds != null && !manuOrgIds.isEmpty()) {
            filters.add(new QFilter("org", "in", manuOrgIds));
        }
        DynamicObject[] orders = BusinessDataServiceHelper.load("pom_mftorder",
                "id,billno,org,createtime,treeentryentity.material,treeentryentity.qty,treeentryentity.costcenter,"
                        + "treeentryentity.beginbookdate,treeentryentity.taskstatus", filters.toArray(new QFilter[0]));
        List<DynamicObject> costObjects = new ArrayList<>();
        for (DynamicObject order : orders) {
            String orderNo = order.getString("billno");
            for (DynamicObject row : order.getDynamicObjectCollection("treeentryentity")) {
                long costCenterId = row.getLong("costcenter_id");
                int seq = row.getInt("seq");
                if (!costCenters.contains(costCenterId) || "A".equals(row.getString("taskstatus"))
                        || QueryServiceHelper.exists("cad_costobject", new QFilter[]{new QFilter("org", "=", orgId),
                        new QFilter("srcbillnumber", "=", orderNo), new QFilter("srcbillrow", "=", seq)})) {
                    continue;
                }
                String sotype = ruleSoType(orgId, costCenterId);
                if (!SOTYPE_ORDER.equals(sotype)) {
                    run.failed("pom_mftorder", orderNo, seq, sotype == null
                            ? ResManager.loadKDString("成本中心没有已审核的成本核算对象规则。", "CostObjectServiceHelper_0", "macc-cad-servicehelper")
                            : ResManager.loadKDString("成本中心的成本核算对象规则不按生产工单生成成本核算对象。", "CostObjectServiceHelper_1", "macc-cad-servicehelper"));
                    continue;
                }
                Date bookDate = row.getDate("beginbookdate") != null ? row.getDate("beginbookdate") : order.getDate("createtime");
                DynamicObject co = BusinessDataServiceHelper.newDynamicObject("cad_costobject");
                co.set("number", orderNo + "-" + seq);
                co.set("name", row.getString("material.name"));
                co.set("org", orgId);
                co.set("manuorg", order.getLong("org_id") == 0L ? null : Long.valueOf(order.getLong("org_id")));
                co.set("costcenter", costCenterId);
                co.set("material", row.getLong("material_id") == 0L ? null : Long.valueOf(row.getLong("material_id")));
                co.set("srcbillnumber", orderNo);
                co.set("srcbillrow", seq);
                co.set("sotype", SOTYPE_ORDER);
                co.set("producttype", "C");
                co.set("bizstatus", "A");
                co.set("billstatus", "C");
                co.set("status", "C");
                co.set("enable", Boolean.TRUE);
                co.set("bookdate", bookDate);
                co.set("appnum", appNum);
                costObjects.add(co);
                run.imported("pom_mftorder", orderNo, seq);
            }
        }
        run.save("cad_costobject", costObjects);
        return run.reply();
    }

    /** Source type of the audited cost-object rule of the cost center, else of the org-wide rule (cost center 0); null when none. */
    static String ruleSoType(Long orgId, long costCenterId) {
        for (long cc : new long[]{costCenterId, 0L}) {
            DynamicObject rule = QueryServiceHelper.queryOne("cad_costobjectrule", "sotype", new QFilter[]{new QFilter("accountorg", "=", orgId),
                    new QFilter("costcenter", "=", cc), new QFilter("status", "=", "C")});
            if (rule != null) {
                return rule.getString("sotype");
            }
        }
        return null;
    }
}
