// Stand-in of the cost-accounting-base application's class kd.macc.cad.servicehelper.FactnedOutPutServiceHelper (completed output from the audited completion and product inbound bills).
package kd.macc.cad.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class FactnedOutPutServiceHelper {
    /** Source bills and the completion type they give. */
    private static final String[][] SOURCES = {{"im_mdc_mftmanuinbill", "WIPCOMPELETE"}, {"im_productinbill", "PRODUCTCOMPELETE"}};

    /**
     * Imports completed output (cad_factnedoutputbill): one bill per row of the audited inbound bills of the current
     * period whose production order row has a cost object in one of the cost centers; rows already imported are
     * skipped. The user id and the last argument are not used (the scheduled callers pass null).
     */
    public static Map<String, String> importCompletion(Long userId, Long orgId, List<Long> costCenterIds, List<Long> manuOrgIds, String appNum, Object unused) {
        Date[] period = CollectImport.currentPeriodRange(orgId, appNum);
        if (period == null) {
            return CollectImport.error(CollectImport.noPeriodMessage());
        }
        Set<Long> costCenters = CollectImport.costCentersOfOrg(orgId, costCenterIds);
        CollectImport run = new CollectImport(orgId, appNum, "cad_factnedoutputbill");
        for (String[] source : SOURCES) {
            importSource(run, source[0], source[1], orgId, costCenters, manuOrgIds, appNum, period);
        }
        return run.reply();
    }

    private static void importSource(CollectImport run, String srcEntity, String completeType, Long orgId, Set<Long> costCenters,
            List<Long> manuOrgIds, String appNum, Date[] period) {
        if (costCenters.isEmpty()) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(srcEntity,
                "id,billno,biztime,org,billentry.material,billentry.qty,billentry.manubill,billentry.manuentryseq,billentry.warehouse",
                new QFilter[]{new QFilter("billstatus", "=", "C"), new QFilter("biztime", ">=", period[0]), new QFilter("biztime", "<=", period[1])});
        Set<String> orderNos = new LinkedHashSet<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                if (!CollectImport.isBlank(entry.getString("manubill"))) {
                    orderNos.add(entry.getString("manubill"));
                }
            }
        }
        Map<String, DynamicObject> costObjects = CollectImport.costObjectsOfOrders(orgId, orderNos);
        List<DynamicObject> outputs = new ArrayList<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                String orderNo = entry.getString("manubill");
                int seq = entry.getInt("seq");
                if (CollectImport.isBlank(orderNo)) {
                    continue;
                }
                DynamicObject co = CollectImport.costObjectOf(costObjects, orderNo, entry.getInt("manuentryseq"), entry.getLong("material_id"));
                if (co == null) {
                    run.failed(srcEntity, bill.getString("billno"), seq, String.format(ResManager.loadKDString(
                            "生产工单%s没有对应的成本核算对象。", "FactnedOutPutServiceHelper_0", "macc-cad-servicehelper"), orderNo));
                    continue;
                }
                long manuOrg = co.getLong("manuorg");
                if (!costCenters.contains(co.getLong("costcenter"))
                        || manuOrgIds != null && !manuOrgIds.isEmpty() && manuOrg != 0L && !manuOrgIds.contains(manuOrg)
                        || QueryServiceHelper.exists("cad_factnedoutputbill", new QFilter[]{new QFilter("sourcebillentry", "=", entry.getPkValue())})) {
                    continue;
                }
                DynamicObject output = BusinessDataServiceHelper.newDynamicObject("cad_factnedoutputbill");
                output.set("org", orgId);
                output.set("manuorg", manuOrg == 0L ? null : Long.valueOf(manuOrg));
                output.set("costcenter", co.getLong("costcenter"));
                output.set("material", entry.getLong("material_id"));
                output.set("bizdate", bill.getDate("biztime"));
                output.set("bookdate", bill.getDate("biztime"));
                output.set("completeqty", entry.getBigDecimal("qty"));
                output.set("completetype", completeType);
                output.set("warehouse", entry.getLong("warehouse_id") == 0L ? null : Long.valueOf(entry.getLong("warehouse_id")));
                output.set("wareinorg", bill.getLong("org_id") == 0L ? null : Long.valueOf(bill.getLong("org_id")));
                output.set("sourcebill", bill.getPkValue());
                output.set("sourcebillentry", entry.getPkValue());
                output.set("billstatus", "C");
                output.set("appnum", appNum);
                DynamicObject row = output.getDynamicObjectCollection("entryentity").addNew();
                row.set("costobject", co.getLong("id"));
                row.set("qty", entry.getBigDecimal("qty"));
                outputs.add(output);
                run.imported(srcEntity, bill.getString("billno"), seq);
            }
        }
        run.save("cad_factnedoutputbill", outputs);
    }
}
