// Stand-in for the platform class kd.bos.form.control.TreeMenu: a tree menu; its click listeners are recorded.
package kd.bos.form.control;

public class TreeMenu extends kd.bos.form.control.Control {
    public TreeMenu() { }
    public void addTreeMenuClickListener(Object p0) {
        listen("treeMenuClick", p0);
    }
}
