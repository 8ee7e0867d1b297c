// Stand-in for the platform class kd.bos.form.operate.AbstractOperate (skeleton; members as the code uses them).
package kd.bos.form.operate;

public class AbstractOperate {
    public AbstractOperate() { }
    public String getOperateKey() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
