// Stand-in for the platform class kd.bos.bill.BillShowParameter (skeleton; members as the code uses them).
package kd.bos.bill;

public class BillShowParameter extends kd.bos.base.BaseShowParameter {
    public BillShowParameter() { }
    public Integer getBillStatusValue() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public Object getCustomParam(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public kd.bos.form.OpenStyle getOpenStyle() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public Object getPkId() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setBillStatus(kd.bos.bill.BillOperationStatus p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setCaption(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setCloseCallBack(kd.bos.form.CloseCallBack p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setCustomParam(String p0, Object p1) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setFormId(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setHasRight(boolean p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setPkId(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setStatus(kd.bos.bill.OperationStatus p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
