// Stand-in for the platform class kd.bos.form.events.PreOpenFormEventArgs (skeleton; members as the code uses them).
package kd.bos.form.events;

public class PreOpenFormEventArgs extends java.util.EventObject {
    public PreOpenFormEventArgs(Object source) { super(source); }
    public Object getSource() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setCancel(boolean p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setCancelMessage(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
