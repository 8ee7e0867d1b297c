// Stand-in for the platform's kd.bos.servicehelper.operation.SaveServiceHelper: writes objects (header, entries, sub-entries) to the H2 tables.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    public static Object[] save(kd.bos.dataentity.entity.DynamicObject[] objs) {
        if (objs == null) {
            return new Object[0];
        }
        kd.bos.stub.Store.save(objs);
        return objs;
    }

    public static Object[] save(kd.bos.dataentity.metadata.IDataEntityType type, kd.bos.dataentity.entity.DynamicObject[] objs) {
        return save(objs);
    }

    /** Updates one DynamicObject or a DynamicObject[]. */
    public static void update(Object objs) {
        if (objs instanceof DynamicObject) {
            save(new DynamicObject[] {(DynamicObject) objs});
        } else if (objs != null) {
            save((DynamicObject[]) objs);
        }
    }
}
