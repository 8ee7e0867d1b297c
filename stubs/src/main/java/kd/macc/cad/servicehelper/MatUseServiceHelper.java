// Stand-in of the cost-accounting-base application's class kd.macc.cad.servicehelper.MatUseServiceHelper (material-use collection from the audited issue bills).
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

public class MatUseServiceHelper {
    /** Source bills: entity, source code of the collection bill, sign of the quantity. */
    private static final Object[][] SOURCES = {
            {"im_mdc_mftproorder", "SYSIMPORT_PROGET", BigDecimal.ONE},
            {"im_mdc_mftfeedorder", "SYSIMPORT_PROADD", BigDecimal.ONE},
            {"im_mdc_mftreturnorder", "SYSIMPORT_PROBACK", BigDecimal.ONE.negate()},
            {"im_materialreqoutbill", "SYSIMPORT_OUT", BigDecimal.ONE}};

    /**
     * Collects material use into the entity (sca_matusecollect / aca_matusecollect): one bill per audited issue bill and
     * cost center, dated in the current period of the org's cost account. Rows that name a production order get its
     * cost object; the others are common material. Source bills already collected for the cost center are skipped.
     */
    public static Map<String, String> importMatUse(Long userId, Long orgId, List<Long> costCenterIds, List<Long> manuOrgIds, String appNum, String entityNumber) {
        String target = CollectImport.isBlank(entityNumber) ? ("aca".equals(appNum) ? "aca_matusecollect" : "sca_matusecollect") : entityNumber;
        Date[] period = CollectImport.currentPeriodRange(orgId, appNum);
        if (period == null) {
            return CollectImport.error(CollectImport.noPeriodMessage());
        }
        Set<Long> costCenters = CollectImport.costCentersOfOrg(orgId, costCenterIds);
        CollectImport run = new CollectImport(orgId, appNum, target);
        for (Object[] source : SOURCES) {
            importSource(run, (String) source[0], (String) source[1], (BigDecimal) source[2], orgId, costCenters, manuOrgIds, appNum, target, period);
        }
        return run.reply();
    }

    private static void importSource(CollectImport run, String srcEntity, String sourceType, BigDecimal sign, Long orgId, Set<Long> costCenters,
            List<Long> manuOrgIds, String appNum, String target, Date[] period) {
        if (costCenters.isEmpty()) {
            return;
        }
        QFilter[] filters = new QFilter[]{new QFilter("billstatus", "=", "C"), new QFilter("biztime", ">=", period[0]),
                new QFilter("biztime", "<=", period[1])};
        DynamicObject[] bills = BusinessDataServiceHelper.load(srcEntity,
                "id,billno,biztime,auditdate,billentry.material,billentry.qty,billentry.costcenter,billentry.manubill,billentry.manuentryseq", filters);
        Set<String> orderNos = new LinkedHashSet<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                if (!CollectImport.isBlank(entry.getString("manubill"))) {
                    orderNos.add(entry.getString("manubill"));
                }
            }
        }
        Map<String, DynamicObject> costObjects = CollectImport.costObjectsOfOrders(orgId, orderNos);
        Long billType = CollectImport.billTypeOf(srcEntity);
        List<DynamicObject> newBills = new ArrayList<>();
        for (DynamicObject bill : bills) {
            Map<Long, List<DynamicObject>> byCostCenter = new LinkedHashMap<>();
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                long costCenterId = entry.getLong("costcenter_id");
                if (costCenters.contains(costCenterId)) {
                    byCostCenter.computeIfAbsent(costCenterId, k -> new ArrayList<>()).add(entry);
                }
            }
            for (Map.Entry<Long, List<DynamicObject>> group : byCostCenter.entrySet()) {
                if (QueryServiceHelper.exists(target, new QFilter[]{new QFilter("sourcebillid", "=", bill.getPkValue()),
                        new QFilter("costcenter", "=", group.getKey()), new QFilter("source", "=", sourceType)})) {
                    continue;
                }
                DynamicObject collect = newCollectBill(target, bill, orgId, group.getKey(), sourceType, billType, appNum);
                DynamicObjectCollection rows = collect.getDynamicObjectCollection("entryentity");
                Long manuOrgId = null;
                for (DynamicObject entry : group.getValue()) {
                    int seq = entry.getInt("seq");
                    String orderNo = entry.getString("manubill");
                    DynamicObject costObject = null;
                    if (!CollectImport.isBlank(orderNo)) {
                        costObject = CollectImport.costObjectOf(costObjects, orderNo, entry.getInt("manuentryseq"), entry.getLong("material_id"));
                        if (costObject == null) {
                            run.failed(srcEntity, bill.getString("billno"), seq, String.format(ResManager.loadKDString(
                                    "生产工单%s没有对应的成本核算对象。", "MatUseServiceHelper_0", "macc-cad-servicehelper"), orderNo));
                            continue;
                        }
                        long coManuOrg = costObject.getLong("manuorg");
                        if (manuOrgIds != null && !manuOrgIds.isEmpty() && coManuOrg != 0L && !manuOrgIds.contains(coManuOrg)) {
                            continue;
                        }
                        manuOrgId = manuOrgId == null && coManuOrg != 0L ? Long.valueOf(coManuOrg) : manuOrgId;
                    }
                    DynamicObject row = rows.addNew();
                    BigDecimal qty = entry.getBigDecimal("qty") == null ? BigDecimal.ZERO : entry.getBigDecimal("qty").multiply(sign);
                    row.set("material", entry.getLong("material_id"));
                    long unitId = entry.getLong("material.baseunit.id");
                    row.set("unit", unitId == 0L ? null : Long.valueOf(unitId));
                    row.set("showqty", qty);
                    row.set("qty", qty);
                    row.set("costobject", costObject == null ? null : costObject.getLong("id"));
                    run.imported(srcEntity, bill.getString("billno"), seq);
                }
                if (rows.isEmpty()) {
                    continue;
                }
                collect.set("manuorg", manuOrgId);
                newBills.add(collect);
            }
        }
        run.save(target, newBills);
    }

    private static DynamicObject newCollectBill(String target, DynamicObject bill, Long orgId, Long costCenterId, String sourceType, Long billType,
            String appNum) {
        DynamicObject collect = BusinessDataServiceHelper.newDynamicObject(target);
        collect.set("org", orgId);
        collect.set("costcenter", costCenterId);
        collect.set("bizdate", bill.getDate("biztime"));
        collect.set("bookdate", bill.getDate("biztime"));
        collect.set("source", sourceType);
        collect.set("sourcebillid", bill.getPkValue());
        collect.set("srcbilltype", billType);
        collect.set("srcauditdate", bill.getDate("auditdate"));
        collect.set("appnum", appNum);
        collect.set("billstatus", "A");
        return collect;
    }
}
