// Stand-in for the platform class kd.bos.entity.datamodel.IBillModel (skeleton; members as the code uses them).
package kd.bos.entity.datamodel;

public interface IBillModel extends kd.bos.entity.datamodel.IDataModel {
    default kd.bos.dataentity.entity.DynamicObject getDataEntity() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    default kd.bos.entity.MainEntityType getDataEntityType() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    default Object getValue(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
