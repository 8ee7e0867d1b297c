// Stand-in for the platform class kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs: entry rows were deleted.
package kd.bos.entity.datamodel.events;

public class AfterDeleteRowEventArgs extends java.util.EventObject {
    public AfterDeleteRowEventArgs(Object source) { super(source); }
}
