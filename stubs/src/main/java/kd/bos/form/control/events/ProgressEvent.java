// Stand-in for the platform class kd.bos.form.control.events.ProgressEvent (skeleton; members as the code uses them).
package kd.bos.form.control.events;

public class ProgressEvent extends java.util.EventObject {
    public ProgressEvent(Object source) { super(source); }
    public void setProgress(int p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
