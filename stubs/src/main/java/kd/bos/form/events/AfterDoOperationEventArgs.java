// Stand-in for the platform class kd.bos.form.events.AfterDoOperationEventArgs (skeleton; members as the code uses them).
package kd.bos.form.events;

public class AfterDoOperationEventArgs extends java.util.EventObject {
    public AfterDoOperationEventArgs(Object source) { super(source); }
    public String getOperateKey() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public kd.bos.entity.operate.result.OperationResult getOperationResult() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public Object getSource() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
