// Stand-in for the platform class kd.bos.form.control.Button: a button; click listeners are called by the host on a click.
package kd.bos.form.control;

public class Button extends kd.bos.form.control.Control {
    public Button() { }
    public void addClickListener(Object p0) {
        listen("click", p0);
    }
    public String getKey() {
        return super.getKey();
    }
}
