// Stand-in for the platform class kd.bos.form.events.MessageBoxClosedEvent (skeleton; members as the code uses them).
package kd.bos.form.events;

public class MessageBoxClosedEvent extends java.util.EventObject {
    public MessageBoxClosedEvent(Object source) { super(source); }
    public String getCallBackId() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public String getCustomVaule() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public kd.bos.form.MessageBoxResult getResult() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public String getResultValue() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
