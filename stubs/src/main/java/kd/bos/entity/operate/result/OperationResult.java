// Stand-in for the platform class kd.bos.entity.operate.result.OperationResult: the outcome of an operation (succeeded primary keys and errors).
package kd.bos.entity.operate.result;

public class OperationResult {
    private final java.util.List<Object> successPkIds = new java.util.ArrayList<>();
    private final java.util.List<OperateErrorInfo> errors = new java.util.ArrayList<>();
    public OperationResult() { }
    public void addErrorInfo(kd.bos.entity.operate.result.OperateErrorInfo p0) {
        errors.add(p0);
    }
    public java.util.List<Object> getSuccessPkIds() {
        return successPkIds;
    }
    public boolean isSuccess() {
        return errors.isEmpty();
    }
}
