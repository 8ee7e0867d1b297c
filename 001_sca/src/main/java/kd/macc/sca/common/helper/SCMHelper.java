/*
 * Thin wrappers for warehouse and location lookups. Three methods call InvService operations of
 * the scmc/im app through DispatchServiceHelper and cast the result to Long[]. One method loops
 * the per-org call over several orgs, and getAllLocationIDs reads locations from bd_warehouse
 * entries.
 */
package kd.macc.sca.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SCMHelper {

    /**
     * Looks up by org number, calling the service operation getAllFinishInitWarehouseIDs.
     */
    public static Long[] getAllWarehouseIDs(String orgNumber) {
        Long[] warehsIds = (Long[])DispatchServiceHelper.invokeBizService("scmc", "im", "InvService",
                "getAllFinishInitWarehouseIDs", new Object[]{orgNumber});
        return warehsIds;
    }

    /**
     * Looks up by org number, calling the service operation getAllWarehouseIDs.
     */
    public static Long[] getAllInUseWarehouseIDs(String orgNumber) {
        Long[] warehsIds = (Long[])DispatchServiceHelper.invokeBizService("scmc", "im", "InvService",
            "getAllWarehouseIDs", new Object[]{orgNumber});
        return warehsIds;
    }

    /**
     * get 所有完成初始化的仓库
     *
     * @param orgId
     *            库存组织ID
     */
    public static Long[] getAllFinishInitWarehouseIDs(java.lang.Object orgId) {
        Long[] warehsIds = (Long[])DispatchServiceHelper.invokeBizService("scmc", "im", "InvService",
            "getAllFinishInitWarehouseIDsByOrgID", new Object[] { orgId });
        return warehsIds;

    }

    // 根据库存组织获取所有的完成初始化的仓库
    public static Long[] getAllWarehouseIDs(Object[] orgIds) {
        // Concatenates the per-org results in org order, skipping orgs that return null and
        // keeping duplicates, so orgs returning [1,2] and [2] give [1,2,2].
        List<Long> list = new ArrayList<>();
        for (Object orgId : orgIds) {
            Long[] warehouseIds = getAllFinishInitWarehouseIDs(orgId);
            if (warehouseIds != null) {
                for (Long id : warehouseIds) {
                    list.add(id);
                }
            }
        }
        return list.toArray(new Long[0]);
    }

    public static Long[] getAllLocationIDs(Object[] warehouseIds) {
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_warehouse", "entryentity.location",
            new QFilter[] {new QFilter("id", "in", warehouseIds)});
        // The set removes locations repeated across warehouse entries, and the order of the
        // returned array is not defined.
        Set<Long> set = new HashSet<>();
        for (DynamicObject info : coll) {
            set.add(info.getLong("entryentity.location"));
        }
        return set.toArray(new Long[0]);
    }
}
