/*
 * Keeps the link records between cost objects and cost account books (cad_costobjectaccount) in
 * step with a batch of cost confirmations. updateStatus queries the link ids for the batch's
 * accounts and cost objects, widened through the main/side map, and loads them. It indexes the
 * records by account and then by cost object, queuing any extra record for an already indexed pair
 * for deletion. Each confirmation that is not excluded updates the record for its pair or creates
 * one. All touched records are saved in one batch, and only afterwards are the duplicates deleted.
 */
package kd.macc.sca.opplugin.calc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

class CostConfirm_Object2Account {
    private static final Log LOG = LogFactory.getLog(CostConfirm_Object2Account.class);

    /**
     * notInAccountAndObject maps a cost account id to the cost object ids whose confirmations must
     * not touch a link record; null means there are no exclusions.
     */
    public void updateStatus(DynamicObject[] costConfirms, Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCalcResultInfo, String status, Map<Long, Set<Long>> notInAccountAndObject) {
        if (costConfirms == null || costConfirms.length == 0) return;

        Set<Long> costAccountIds = new HashSet<>(10);
        Set<Long> costObjectIds = new HashSet<>(10);
        for (DynamicObject costConfirm : costConfirms) {
            costAccountIds.add(costConfirm.getLong("costaccount.id"));
            long costObjectId = costConfirm.getLong("costobject.id");
            if (mainJoinSideCalcResultInfo.containsKey(costObjectId)) {
                costObjectIds.addAll(mainJoinSideCalcResultInfo.get(costObjectId).keySet());
            } else {
                costObjectIds.add(costObjectId);
            }
        }
        
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("costaccount", "in", costAccountIds));
        filters.add(new QFilter("costobject", "in", costObjectIds));
        Set<Long> ids = new HashSet<>(costConfirms.length);
        
        // Only ids are queried here; the full records are loaded afterwards with the main entity
        // type so they can be changed and saved.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("CostConfirm_Object2Account.updateCostObject2Account"
                , "cad_costobjectaccount", "id", filters.toArray(new QFilter[0]), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                ids.add(row.getLong("id"));
            }
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("cad_costobjectaccount");
        
        DynamicObject[] objs = new DynamicObject[0];
        // An empty id set skips the load and leaves objs empty, so every confirmation takes the
        // create branch.
        if (!ids.isEmpty()) {
            objs = BusinessDataServiceHelper.load(ids.toArray(), mainType);
        }
        Map<Long, Map<Long, DynamicObject>> groupByCostObjects = new HashMap<>();
        Set<Long> deleteIds = new HashSet<>(0);// 需要删除的
        for (DynamicObject obj : objs) {
            Long costAccountId = obj.getLong("costaccount.id");
            Long costObjectId = obj.getLong("costobject.id");
            Map<Long, DynamicObject> map = groupByCostObjects.computeIfAbsent(costAccountId, s -> new HashMap<>());
            // Keeps the first record met for each account and cost object pair, and queues any
            // further record for that pair for deletion. This also applies to pairs reached only
            // through the main/side map, even though no confirmation updates them.
            if (map.containsKey(costObjectId)) {
                deleteIds.add((Long) obj.getPkValue());
            } else {
                map.put(costObjectId, obj);
            }
        }

        Long userId = Long.parseLong(RequestContext.get().getUserId());
        Date createTime = TimeServiceHelper.now();
        int newCount = 0;
        int modifyCount = 0;

        List<DynamicObject> saveCostObject2Accounts = new ArrayList<>();
        for (DynamicObject costConfirm : costConfirms) {
            Long costAccountId = costConfirm.getLong("costaccount.id");
            Long costObjectId = costConfirm.getLong("costobject.id");
            // Excluded pairs are neither updated nor created, but duplicates found for them above
            // are still deleted.
            if (notInAccountAndObject != null && notInAccountAndObject.containsKey(costAccountId) && notInAccountAndObject.get(costAccountId).contains(costObjectId)) {
                continue;
            }
            DynamicObject costObject2Account = null;
            Map<Long, DynamicObject> map = groupByCostObjects.get(costAccountId);
            if (map != null) {
                costObject2Account = map.get(costObjectId);
            }
            if (costObject2Account != null) {
                // An existing record gets the new status, and its creator and create time are
                // overwritten with the current user and time.
                costObject2Account.set("bizstatus", status);
                costObject2Account.set("creator", userId);
                costObject2Account.set("createtime", createTime);
                modifyCount++;
            } else {
                costObject2Account = new DynamicObject(mainType);
                costObject2Account.set("costobject", costObjectId);
                costObject2Account.set("costaccount", costAccountId);
                costObject2Account.set("bizstatus", status);
                costObject2Account.set("creator", userId);
                costObject2Account.set("createtime", createTime);
                newCount++;
                // Registering the new record lets a later confirmation with the same pair reuse
                // it. Two such confirmations with no stored record give newCount 1 and modifyCount
                // 1, yet only one record is saved.
                groupByCostObjects.computeIfAbsent(costAccountId, s -> new HashMap<>()).put(costObjectId, costObject2Account);
            }
            // Keeps a record reused by several confirmations from being added to the save batch
            // more than once.
            if (!saveCostObject2Accounts.contains(costObject2Account)) {
                saveCostObject2Accounts.add(costObject2Account);
            }
        }

        if (!saveCostObject2Accounts.isEmpty()) {
            SaveServiceHelper.save(saveCostObject2Accounts.toArray(new DynamicObject[0]));
        }
        // Duplicates are deleted after the save, by primary key through the main entity type; the
        // log then reports their count next to the created and modified counts.
        if (!deleteIds.isEmpty()) {
            DeleteServiceHelper.delete(mainType, deleteIds.toArray());
        }

        LOG.info(String.format(ResManager.loadKDString("共创建了%s条、修改了%s条、删除了%s条【成本核算对象与成本账簿】单", "CostConfirm_Object2Account_0", "macc-sca-form", new Object[0]), newCount, modifyCount, deleteIds.size()));
    }
}
