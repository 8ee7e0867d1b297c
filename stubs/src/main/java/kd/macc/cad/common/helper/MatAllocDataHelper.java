// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.MatAllocDataHelper (source allocation standard of material allocation bills).
package kd.macc.cad.common.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MatAllocDataHelper {

    /**
     * Clears the source material allocation standard (matallocstd, the sca_matallocstd bill the allocation standard was
     * taken from) recorded on the common-material allocation bills (sca_matalloc, no header cost object) that are neither
     * confirmed nor manually allocated, so the standard is taken again when they are allocated.
     */
    public static void setMatAllocStdNull(Set<Long> matAllocBillIds) {
        if (matAllocBillIds == null || matAllocBillIds.isEmpty()) {
            return;
        }
        QFilter noCostObject = new QFilter("costobject", "=", 0L);
        noCostObject.or(new QFilter("costobject", "is null", null));
        DynamicObject[] bills = BusinessDataServiceHelper.load("sca_matalloc", "id,matallocstd", new QFilter[]{
                new QFilter("id", "in", matAllocBillIds), new QFilter("allocstatus", "!=", "2"), new QFilter("alloctype", "!=", "2"), noCostObject});
        for (DynamicObject bill : bills) {
            bill.set("matallocstd", null);
        }
        if (bills.length > 0) {
            SaveServiceHelper.save(bills);
        }
    }
}
