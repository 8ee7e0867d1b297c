// Stand-in for the platform class kd.bos.form.events.PreOpenFormEventArgs: a form about to open (source: its FormShowParameter); plug-ins may cancel.
package kd.bos.form.events;

public class PreOpenFormEventArgs extends java.util.EventObject {
    private boolean cancel;
    private String cancelMessage;
    public PreOpenFormEventArgs(Object source) { super(source); }
    public Object getSource() {
        return source;
    }
    public void setCancel(boolean p0) {
        this.cancel = p0;
    }
    public void setCancelMessage(String p0) {
        this.cancelMessage = p0;
    }
}
