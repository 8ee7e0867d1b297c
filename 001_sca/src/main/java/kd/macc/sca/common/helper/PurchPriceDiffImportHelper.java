/*
 * Copies audited cost adjustment bills of create types G, H and K for one accounting org, and
 * optionally one cost account, into new sca_purchpricediff bills. An adjustment is skipped when
 * its billno already appears on an sca_purchpricediff bill. syncCostAdjust first collects those
 * existing numbers with setBillnos and loads the matching adjustments. setCostcenterAndAuxpty then
 * builds the two lookups the copy loop reads: the cost centre for each adjustment and storage org,
 * and the accepted auxiliary property ids. Each adjustment sub-entry becomes one entry on the new
 * bill, all new bills are saved in one call, and the number created is returned.
 */
package kd.macc.sca.common.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class PurchPriceDiffImportHelper {

    public static int syncCostAdjust(Long org, Long costAccount) {
        // 核算组织
        List<Long> orgArray = Lists.newArrayList(org);
        // 已生成的调整单号
        Set<String> billnoSet = new HashSet<>();
        // The new bill reuses the adjustment's billno, so this not-in filter makes the sync
        // repeatable: an adjustment that has already been copied is not loaded again.
        setBillnos(billnoSet);
        QFilter qFOrg = new QFilter("calorg", "in", orgArray);
        QFilter qFBillno = new QFilter("billno", "not in", billnoSet);
        // 已审核
        QFilter qFStatus = new QFilter("billstatus", "=", "C");
        // 采购调整、委外调整、领料调整。
        QFilter qFCreateType = new QFilter("createtype", "in", new String[] {"G", "H", "K"});
        // The cost account condition is added only when a cost account is given.
        if (!CadEmptyUtils.isEmpty(costAccount)) {
            qFOrg.and(new QFilter("costaccount", "=", costAccount));
        }
        // 成本调整单
        DynamicObject[] costAdjustIds = BusinessDataServiceHelper.load("cal_costadjust_subentity", "id,number",
            new QFilter[] {qFStatus, qFOrg, qFCreateType, qFBillno});
        // When no adjustment matches, nothing is saved and 0 is returned.
        if (CadEmptyUtils.isEmpty(costAdjustIds)) {
            return 0;
        }
        Set<Long> caIds = new HashSet<>(16);
        for (DynamicObject ca : costAdjustIds) {
            Long caId = (Long)ca.getPkValue();
            caIds.add(caId);
        }
        // 成本调整单
        DynamicObject[] costAdjustBill = BusinessDataServiceHelper.load(caIds.toArray(), EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));
        // 成本中心
        Map<Long, Map<Long, Long>> CostCenterMap = new HashMap<>();
        // 辅助属性
        Map<Long, Long> auxptyMap = new HashMap<>();
        // Fills CostCenterMap (adjustment id -> storage org id -> cost centre id) and auxptyMap
        // before the copy loop reads them.
        setCostcenterAndAuxpty(costAdjustBill, CostCenterMap, auxptyMap);
        List<DynamicObject> purchPricBills = new ArrayList<>();
        int count = 0;
        for (DynamicObject costAdjust : costAdjustBill) {
            Long id = (Long)costAdjust.getPkValue();
            // 存在对应的成本中心，才生成采购调整单据
            String billno = costAdjust.getString("billno");
            // An adjustment with no cost centre for any of its storage orgs gets no bill. Its
            // billno is never saved, so it stays eligible on the next run.
            if (CostCenterMap.containsKey(id)) {
                DynamicObject purchPric = BusinessDataServiceHelper.newDynamicObject("sca_purchpricediff");
                purchPric.set("billno", billno);
                purchPric.set("org", costAdjust.getDynamicObject("calorg"));
                purchPric.set("costaccount", costAdjust.getDynamicObject("costaccount"));
                purchPric.set("currency", costAdjust.getDynamicObject("currency"));
                purchPric.set("costadjustnum", costAdjust.getString("billno"));
                purchPric.set("createtype", costAdjust.getString("createtype"));
                purchPric.set("billtype", costAdjust.getDynamicObject("billtype"));
                purchPric.set("bizdate", costAdjust.getDate("bizdate"));
                purchPric.set("source", "1");
                // The source adjustment's id links the new bill back to it.
                purchPric.set("sourcebill", costAdjust.getLong("id"));
                purchPric.set("billstatus", "A");
                // 单据创建者和创建时间与原调整单一致
                purchPric.set("creator", costAdjust.getLong("creator.id"));
                purchPric.set("createtime", costAdjust.getDate("createtime"));
                // 分录
                List<DynamicObject> costAdjustentry = costAdjust.getDynamicObjectCollection("entryentity");
                DynamicObjectCollection purchPricEntrys = purchPric.getDynamicObjectCollection("entryentity");
                if (!CadEmptyUtils.isEmpty(costAdjustentry)) {
                    for (DynamicObject entry : costAdjustentry) {
                        // 成本要素
                        List<DynamicObject> subCostAdjustentry = entry.getDynamicObjectCollection("subentryentity");
                        if (!CadEmptyUtils.isEmpty(subCostAdjustentry)) {
                            for (DynamicObject subEntry : subCostAdjustentry) {
                                // Each sub-entry becomes one target row, so an entry with three
                                // cost elements produces three rows that repeat its storage org,
                                // material and version.
                                DynamicObject addNew = purchPricEntrys.addNew();
                                long centerId = entry.getLong("storageorgunit.id");
                                // The cost centre is looked up by this adjustment and the entry's
                                // storage org; an org with no mapping sets null.
                                addNew.set("costcenter", CostCenterMap.get(id).get(centerId));
                                addNew.set("storageorgunit", entry.getDynamicObject("storageorgunit"));
                                addNew.set("material", entry.getDynamicObject("material"));
                                addNew.set("version", entry.getDynamicObject("mversion"));
                                long assistId = entry.getLong("assist.id");
                                // auxptyMap holds only ids found on qualifying materials, so any
                                // other auxiliary property is set to null.
                                addNew.set("auxpty", auxptyMap.get(assistId));
                                addNew.set("element", subEntry.getDynamicObject("costelement"));
                                addNew.set("subelement", subEntry.getDynamicObject("costsubelement"));
                                addNew.set("adjustamt", subEntry.getBigDecimal("sub_adjustamt"));
                            }
                        }
                    }
                }
                purchPricBills.add(purchPric);
                count++;
            }
        }
        // All collected bills are saved in a single call, and that call is made even when the list
        // is empty.
        SaveServiceHelper.save(purchPricBills.toArray(new DynamicObject[0]));
        // count equals the number of bills added to purchPricBills.
        if (count > 0) {
            return count;
        }
        return 0;
    }

    /**
     * Collects the billno of every existing sca_purchpricediff bill, since the query has no
     * filter.
     */
    private static void setBillnos(Set<String> billnoSet) {
        DynamicObjectCollection costCenterQuery =
            QueryServiceHelper.query("sca_purchpricediff", "billno", new QFilter[] {});
        for (DynamicObject dynamicObject : costCenterQuery) {
            String billno = dynamicObject.getString("billno");
            billnoSet.add(billno);
        }
    }

    /**
     * Builds both lookups for all loaded adjustments with one cost centre query and one material
     * query, rather than one query per entry.
     */
    private static void setCostcenterAndAuxpty(final DynamicObject[] costAdjustBill,
        final Map<Long, Map<Long, Long>> costCenterMap, final Map<Long, Long> auxptyMap) {
        Set<Long> orgSet = new HashSet<>();
        Map<Long, Set<Long>> dataMap = new HashMap<>();
        Set<Long> auxptySet = new HashSet<>();
        for (DynamicObject dynamicObject : costAdjustBill) {
            long id = dynamicObject.getLong("id");
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
            if (!CadEmptyUtils.isEmpty(entryEntity)) {
                for (DynamicObject entry : entryEntity) {
                    Long orgId = entry.getLong("storageorgunit.id");
                    // Entries with an empty storage org are left out of the cost centre lookup,
                    // and entries with an empty auxiliary property are left out of the material
                    // query.
                    if (!CadEmptyUtils.isEmpty(orgId)) {
                        orgSet.add(orgId);
                        // dataMap inverts the entries into storage org id -> ids of the
                        // adjustments that have an entry on that org, so bills 1 and 2 both on org
                        // 7 give 7 -> {1, 2}.
                        dataMap.computeIfAbsent(orgId, k -> new HashSet<>()).add(id);
                    }
                    Long auxptyId = entry.getLong("assist.id");
                    if (!CadEmptyUtils.isEmpty(auxptyId)) {
                        auxptySet.add(auxptyId);
                    }
                }
            }
        }
        // bos_costcentersource links a cost centre to a data id, and only rows for the collected
        // storage orgs are read.
        QFilter qFOrg = new QFilter("data", "in", orgSet);
        DynamicObjectCollection costCenterQuery = QueryServiceHelper.query("bos_costcentersource", "costcenter,data",
            new QFilter[] {qFOrg});
        if (!CadEmptyUtils.isEmpty(costCenterQuery)) {
            for (DynamicObject dynamicObject : costCenterQuery) {
                long cid = dynamicObject.getLong("costcenter");
                long oid = dynamicObject.getLong("data");
                if (orgSet.contains(oid)) {
                    // Each cost centre row is fanned out to every adjustment on that org. If an
                    // org has several rows, whichever comes last overwrites the others: centres 30
                    // then 31 on org 7 end as 7 -> 31.
                    for (Long id : dataMap.get(oid)) {
                        costCenterMap.computeIfAbsent(id, k -> new HashMap<>()).put(oid, cid);
                    }
                }
            }
        }
        // Keeps only the auxiliary property ids that appear on a material entry flagged
        // isaffectprice, where the material is enabled and has status C.
        QFilter qFAuxpty = new QFilter("auxptyentry.auxpty", "in", auxptySet);
        QFilter qFEnable = new QFilter("enable", "=", "1");
        QFilter qFStatus = new QFilter("status", "=", "C");
        QFilter qFPrice = new QFilter("auxptyentry.isaffectprice", "=", Boolean.TRUE);
        DynamicObjectCollection matQuery = QueryServiceHelper.query("bd_material", "id,auxptyentry.auxpty",
            new QFilter[] {qFAuxpty, qFStatus, qFEnable, qFPrice});
        if (!CadEmptyUtils.isEmpty(matQuery)) {
            for (DynamicObject dynamicObject : matQuery) {
                Long pkValue = dynamicObject.getLong("auxptyentry.auxpty");
                // Each id maps to itself, so the map works as a membership filter for the copy
                // loop.
                auxptyMap.put(pkValue, pkValue);
            }
        }
    }
}
