// Stand-in for the platform class kd.bos.form.control.Toolbar: a toolbar; item-click listeners are called by the host.
package kd.bos.form.control;

public class Toolbar extends kd.bos.form.control.Control {
    public Toolbar() { }
    public void addItemClickListener(Object p0) {
        listen("itemClick", p0);
    }
}
