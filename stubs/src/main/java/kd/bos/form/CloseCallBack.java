// Stand-in for the platform class kd.bos.form.CloseCallBack (skeleton; members as the code uses them).
package kd.bos.form;

public class CloseCallBack {
    public CloseCallBack() { }
    public CloseCallBack(Object p0, String p1) { }
}
