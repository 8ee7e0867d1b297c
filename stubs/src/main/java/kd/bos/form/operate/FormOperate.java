// Stand-in for the platform class kd.bos.form.operate.FormOperate: a form operation run from a page.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate() { }
    public String getOperateKey() {
        return super.getOperateKey();
    }
}
