// Stand-in for the platform class kd.bos.form.operate.AbstractOperate: a form operation (its key), the source of the operation events.
package kd.bos.form.operate;

public class AbstractOperate {
    private String operateKey;

    public AbstractOperate() { }
    public String getOperateKey() {
        return operateKey;
    }
}
