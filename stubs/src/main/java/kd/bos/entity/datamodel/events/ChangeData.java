// Stand-in for the platform class kd.bos.entity.datamodel.events.ChangeData (skeleton; members as the code uses them).
package kd.bos.entity.datamodel.events;

public class ChangeData {
    public ChangeData() { }
    public kd.bos.dataentity.entity.DynamicObject getDataEntity() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public Object getNewValue() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public Object getOldValue() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public int getRowIndex() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
