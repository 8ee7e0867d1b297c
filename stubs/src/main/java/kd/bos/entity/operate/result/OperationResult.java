// Stand-in for the platform class kd.bos.entity.operate.result.OperationResult (skeleton; members as the code uses them).
package kd.bos.entity.operate.result;

public class OperationResult {
    public OperationResult() { }
    public void addErrorInfo(kd.bos.entity.operate.result.OperateErrorInfo p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public java.util.List<Object> getSuccessPkIds() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public boolean isSuccess() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
