// Stand-in for the platform class kd.bos.form.ConfirmCallBackListener (skeleton; members as the code uses them).
package kd.bos.form;

public class ConfirmCallBackListener {
    public ConfirmCallBackListener() { }
    public ConfirmCallBackListener(String p0) { }
    public ConfirmCallBackListener(String p0, Object p1) { }
}
