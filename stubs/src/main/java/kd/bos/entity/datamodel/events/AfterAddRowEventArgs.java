// Stand-in for the platform class kd.bos.entity.datamodel.events.AfterAddRowEventArgs: entry rows were added.
package kd.bos.entity.datamodel.events;

public class AfterAddRowEventArgs extends java.util.EventObject {
    private kd.bos.entity.datamodel.RowDataEntity[] rowDataEntities;
    public AfterAddRowEventArgs(Object source) { super(source); }
    public kd.bos.entity.datamodel.RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
