// Stand-in for the platform class kd.bos.entity.datamodel.events.GetEntityTypeEventArgs: the members the code uses.
package kd.bos.entity.datamodel.events;

public class GetEntityTypeEventArgs extends java.util.EventObject {
    public GetEntityTypeEventArgs(Object source) { super(source); }
}
