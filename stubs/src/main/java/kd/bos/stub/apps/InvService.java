// Stand-in for the inventory application's service scmc/im/InvService: warehouses of an inventory org, read from the stand-in entity im_warehousesetup.
package kd.bos.stub.apps;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InvService {

    /** Warehouses in use in the org (by number) whose initialisation is finished. */
    public Long[] getAllFinishInitWarehouseIDs(String orgNumber) {
        return warehouses(new QFilter("org.number", "=", orgNumber), true);
    }

    /** Warehouses in use in the org (by number). */
    public Long[] getAllWarehouseIDs(String orgNumber) {
        return warehouses(new QFilter("org.number", "=", orgNumber), false);
    }

    /** Warehouses in use in the org (by id) whose initialisation is finished. */
    public Long[] getAllFinishInitWarehouseIDsByOrgID(Object orgId) {
        return warehouses(new QFilter("org", "=", Long.valueOf(String.valueOf(orgId))), true);
    }

    private static Long[] warehouses(QFilter orgFilter, boolean finishedInit) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(orgFilter);
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        if (finishedInit) {
            filters.add(new QFilter("finishinit", "=", Boolean.TRUE));
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("im_warehousesetup", "warehouse", filters.toArray(new QFilter[0]))) {
            if (row.getLong("warehouse") != 0L && !ids.contains(row.getLong("warehouse"))) {
                ids.add(row.getLong("warehouse"));
            }
        }
        return ids.toArray(new Long[0]);
    }
}
