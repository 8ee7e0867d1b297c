// Stand-in for the platform class kd.bos.entity.operate.result.OperateErrorInfo: one error of an operation (level, message, record).
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
    private kd.bos.entity.validate.ErrorLevel level;
    private String message;
    private Long pkValue;
    public OperateErrorInfo() { }
    public void setLevel(kd.bos.entity.validate.ErrorLevel p0) {
        this.level = p0;
    }
    public void setMessage(String p0) {
        this.message = p0;
    }
    public void setPkValue(Long p0) {
        this.pkValue = p0;
    }
}
