/*
 * Sets the business status of the cost objects (cad_costobject) behind a batch of cost
 * confirmations, stamping the current user and time as modifier and modify time. The cost objects
 * of the confirmations are first filtered by an exclusion set and widened through the main/side
 * map. They are then loaded, changed and saved in one batch.
 */
package kd.macc.sca.opplugin.calc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

class CostConfirm_Object {
    private static final Log LOG = LogFactory.getLog(CostConfirm_Object.class);

    /**
     * A null array returns at once. An empty array, or one whose objects are all excluded, ends at
     * the empty check below without loading anything.
     */
    public void updateStatus(DynamicObject[] costConfirms, Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCalcResultInfo, String status, Set<Long> notInCostObjectIds) {
        if (costConfirms == null) {
            return;
        }

        Set<Long> costObjectIds = new HashSet<>(costConfirms.length);
        for (DynamicObject data : costConfirms) {
            Long costObjectId = data.getLong("costobject.id");
            // The exclusion is tested against the confirmation's own cost object before widening.
            // Related objects of an excluded main object are therefore skipped too, unless another
            // confirmation adds them.
            if (notInCostObjectIds != null && notInCostObjectIds.contains(costObjectId)) {
                continue;
            }
            if (mainJoinSideCalcResultInfo.containsKey(costObjectId)) {
                costObjectIds.addAll(mainJoinSideCalcResultInfo.get(costObjectId).keySet());
            } else {
                costObjectIds.add(costObjectId);
            }
        }
        if (CadEmptyUtils.isEmpty(costObjectIds)) {
            return;
        }
        List<String> selectKeys = new ArrayList<>(4);
        selectKeys.add("id");
        selectKeys.add("bizstatus");
        selectKeys.add("modifier");
        selectKeys.add("modifytime");
        // Building a sub entity type from just these four keys limits the load to the fields this
        // method reads and writes.
        MainEntityType subMainType = (MainEntityType) EntityMetadataCache.getSubDataEntityType("cad_costobject", selectKeys);
        DynamicObject[] costObjects = BusinessDataServiceHelper.load(costObjectIds.toArray(), subMainType);
        // The request context user id must be a numeric string, since Long.parseLong throws
        // otherwise.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        Date modifyTime = TimeServiceHelper.now();
        for (DynamicObject costObject : costObjects) {
            costObject.set("bizstatus", status);
            costObject.set("modifier", userId);
            costObject.set("modifytime", modifyTime);
        }
        // Every loaded cost object is saved, even one that already had the target status.
        SaveServiceHelper.save(costObjects);

        LOG.info(String.format(ResManager.loadKDString("共更新 %s 张成本核算对象的状态", "CostConfirm_Object_0", "macc-sca-form", new Object[0]), costObjects.length));
    }
}
