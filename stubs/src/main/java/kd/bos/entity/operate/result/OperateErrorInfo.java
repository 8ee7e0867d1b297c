// Stand-in for the platform class kd.bos.entity.operate.result.OperateErrorInfo (skeleton; members as the code uses them).
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
    public OperateErrorInfo() { }
    public void setLevel(kd.bos.entity.validate.ErrorLevel p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setMessage(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setPkValue(Long p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
