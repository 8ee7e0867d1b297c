// Stand-in for the platform's kd.bos.servicehelper.operation.DeleteServiceHelper: deletes records (with their entries) from the H2 tables.
package kd.bos.servicehelper.operation;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    /** (entity id, QFilter[] or null) or (MainEntityType, primary keys). */
    public static void delete(Object entity, Object filtersOrPks) {
        if (entity instanceof MainEntityType) {
            Object[] pks = (Object[]) filtersOrPks;
            kd.bos.stub.Store.delete((MainEntityType) entity, pks == null ? java.util.Collections.emptyList() : java.util.Arrays.asList(pks));
            return;
        }
        String id = entity instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType
                ? ((kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) entity).getName() : String.valueOf(entity);
        java.util.List<Object> ids = kd.bos.stub.Query.ids(id, (QFilter[]) filtersOrPks, null, -1);
        kd.bos.stub.Store.delete(kd.bos.stub.Meta.type(id), ids);
    }
}
