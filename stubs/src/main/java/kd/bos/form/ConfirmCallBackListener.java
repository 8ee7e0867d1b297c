// Stand-in for the platform class kd.bos.form.ConfirmCallBackListener: the callback id (and plug-in) a message box answer goes to.
package kd.bos.form;

public class ConfirmCallBackListener {
    private String callBackId;
    private Object plugin;

    public ConfirmCallBackListener() { }
    public ConfirmCallBackListener(String p0) {
        this.callBackId = p0;
    }
    public ConfirmCallBackListener(String p0, Object p1) {
        this.callBackId = p0;
        this.plugin = p1;
    }
}
