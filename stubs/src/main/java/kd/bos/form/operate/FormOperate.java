// Stand-in for the platform class kd.bos.form.operate.FormOperate (skeleton; members as the code uses them).
package kd.bos.form.operate;

public class FormOperate {
    public FormOperate() { }
    public String getOperateKey() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
