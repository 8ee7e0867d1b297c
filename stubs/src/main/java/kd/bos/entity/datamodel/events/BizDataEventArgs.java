// Stand-in for the platform class kd.bos.entity.datamodel.events.BizDataEventArgs (skeleton; members as the code uses them).
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs extends java.util.EventObject {
    public BizDataEventArgs(Object source) { super(source); }
    public void setDataEntity(kd.bos.dataentity.entity.DynamicObject p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
