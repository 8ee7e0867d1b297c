// Stand-in for the platform class kd.bos.ext.form.control.CustomControl: a custom client control; the data sent to it is recorded.
package kd.bos.ext.form.control;

public class CustomControl extends kd.bos.form.control.Control {
    public CustomControl() { }
    public void setData(String p0) {
        record("data", p0);
    }
}
