// Stand-in for the platform class kd.bos.form.control.events.TreeNodeEvent (skeleton; members as the code uses them).
package kd.bos.form.control.events;

public class TreeNodeEvent extends java.util.EventObject {
    public TreeNodeEvent(Object source) { super(source); }
}
