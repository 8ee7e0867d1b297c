// Stand-in for the platform class kd.bos.form.CloseCallBack: which plug-in (instance or class name) hears a child form's closing, and the action id.
package kd.bos.form;

public class CloseCallBack {
    private Object plugin;
    private String actionId;

    public CloseCallBack() { }
    public CloseCallBack(Object p0, String p1) {
        this.plugin = p0;
        this.actionId = p1;
    }
}
