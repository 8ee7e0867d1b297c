// Stand-in for the platform class kd.bos.entity.datamodel.events.AfterAddRowEventArgs (skeleton; members as the code uses them).
package kd.bos.entity.datamodel.events;

public class AfterAddRowEventArgs extends java.util.EventObject {
    public AfterAddRowEventArgs(Object source) { super(source); }
    public kd.bos.entity.datamodel.RowDataEntity[] getRowDataEntities() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
