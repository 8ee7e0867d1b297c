// Stand-in for the platform class kd.bos.entity.ExtendedDataEntity (skeleton; members as the code uses them).
package kd.bos.entity;

public class ExtendedDataEntity {
    public ExtendedDataEntity() { }
    public String getBillNo() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public kd.bos.dataentity.entity.DynamicObject getDataEntity() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
