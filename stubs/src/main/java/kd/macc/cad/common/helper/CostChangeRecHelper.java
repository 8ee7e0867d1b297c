// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.CostChangeRecHelper (cost change records, sca_costchangerecord).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CostChangeRecHelper {

    /** Writes one cost change record per cost object charged by the material allocation bills about to be deleted. */
    public static void writeCostChangeRecForAllocDel(Set<Long> allocBillIds) {
        if (allocBillIds == null || allocBillIds.isEmpty()) {
            return;
        }
        String fields = "id,billno,org,costaccount,period,costcenter,costobject,"
                + "entryentity.costobejctentry entrycostobject,entryentity.costobejctentry.costcenter entrycostcenter";
        List<DynamicObject> records = new ArrayList<>();
        Set<String> written = new HashSet<>();
        String userId = RequestContext.get().getUserId();
        for (DynamicObject row : QueryServiceHelper.query("sca_matalloc", fields, new QFilter[]{new QFilter("id", "in", allocBillIds)})) {
            addRecord(records, written, row, row.getLong("costobject"), row.getLong("costcenter"), userId);
            addRecord(records, written, row, row.getLong("entrycostobject"), row.getLong("entrycostcenter"), userId);
        }
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }

    private static void addRecord(List<DynamicObject> records, Set<String> written, DynamicObject bill, Long costObjectId,
                                  Long costCenterId, String userId) {
        if (costObjectId == null || costObjectId == 0L || !written.add(bill.getLong("id") + "@" + costObjectId)) {
            return;
        }
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sca_costchangerecord");
        record.set("org", bill.get("org"));
        record.set("costobject", costObjectId);
        record.set("costcenter", costCenterId);
        record.set("costaccount", bill.get("costaccount"));
        record.set("period", bill.get("period"));
        record.set("businessbill", "sca_matalloc");
        record.set("changecontext", String.format(ResManager.loadKDString("来源于编号为%s材料耗用分配单删除的变更",
                "CostChangeRecHelper_0", "macc-cad-common"), bill.getString("billno")));
        record.set("creator_id", userId);
        record.set("createtime", TimeServiceHelper.now());
        record.set("sourcebiztime", TimeServiceHelper.now());
        record.set("bizstatus", "A");
        records.add(record);
    }
}
