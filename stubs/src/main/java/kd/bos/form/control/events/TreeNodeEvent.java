// Stand-in for the platform class kd.bos.form.control.events.TreeNodeEvent: the user clicked a node of a tree menu.
package kd.bos.form.control.events;

public class TreeNodeEvent extends java.util.EventObject {
    private final Object nodeId;

    public TreeNodeEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
