// Stand-in for the platform class kd.bos.bill.BillShowParameter: opening parameters of a bill page.
package kd.bos.bill;

public class BillShowParameter extends kd.bos.base.BaseShowParameter {
    private boolean hasRight = true;
    public BillShowParameter() { }
    public Integer getBillStatusValue() {
        return kd.bos.stub.runner.Beans.get(this, "billStatusValue");
    }
    public Object getCustomParam(String p0) {
        return super.getCustomParam(p0);
    }
    public kd.bos.form.OpenStyle getOpenStyle() {
        return super.getOpenStyle();
    }
    public Object getPkId() {
        return kd.bos.stub.runner.Beans.get(this, "pkId");
    }
    public void setBillStatus(kd.bos.bill.BillOperationStatus p0) {
        setBillStatusValue(p0 == null ? null : p0.getValue());
    }
    public void setCaption(String p0) {
        super.setCaption(p0);
    }
    public void setCloseCallBack(kd.bos.form.CloseCallBack p0) {
        super.setCloseCallBack(p0);
    }
    public void setCustomParam(String p0, Object p1) {
        super.setCustomParam(p0, p1);
    }
    public void setFormId(String p0) {
        super.setFormId(p0);
    }
    public void setHasRight(boolean p0) {
        this.hasRight = p0;
    }
    public void setPkId(Object p0) {
        kd.bos.stub.runner.Beans.set(this, "pkId", p0);
    }
    public void setStatus(kd.bos.bill.OperationStatus p0) {
        super.setStatus(p0);
    }
}
