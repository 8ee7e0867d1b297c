// Stand-in for the platform class kd.bos.form.events.AfterDoOperationEventArgs: a form operation that has run, with its result.
package kd.bos.form.events;

public class AfterDoOperationEventArgs extends java.util.EventObject {
    private String operateKey;
    private kd.bos.entity.operate.result.OperationResult operationResult;
    public AfterDoOperationEventArgs(Object source) { super(source); }
    public String getOperateKey() {
        return operateKey;
    }
    public kd.bos.entity.operate.result.OperationResult getOperationResult() {
        return operationResult;
    }
    public Object getSource() {
        return source;
    }
}
