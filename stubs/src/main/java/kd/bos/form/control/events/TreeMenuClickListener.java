// Stand-in for the platform class kd.bos.form.control.events.TreeMenuClickListener: the members the code uses.
package kd.bos.form.control.events;

public interface TreeMenuClickListener {
    default void treeMenuClick(kd.bos.form.control.events.TreeNodeEvent p0) {
    }
    default void treeMenuDoubleClick(kd.bos.form.control.events.TreeNodeEvent p0) {
    }
}
