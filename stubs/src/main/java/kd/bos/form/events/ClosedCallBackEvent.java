// Stand-in for the platform class kd.bos.form.events.ClosedCallBackEvent (skeleton; members as the code uses them).
package kd.bos.form.events;

public class ClosedCallBackEvent extends java.util.EventObject {
    public ClosedCallBackEvent(Object source) { super(source); }
    public String getActionId() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public Object getReturnData() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
