// Stand-in for the platform class kd.bos.form.container.Tab: a tab container; its select listeners are recorded.
package kd.bos.form.container;

public class Tab extends kd.bos.form.control.Control {
    public Tab() { }
    public void addTabSelectListener(Object p0) {
        listen("tabSelected", p0);
    }
}
