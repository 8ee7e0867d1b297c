// Stand-in for the platform class kd.bos.base.BaseShowParameter (skeleton; members as the code uses them).
package kd.bos.base;

public class BaseShowParameter extends kd.bos.form.FormShowParameter {
    public BaseShowParameter() { }
    public kd.bos.form.OpenStyle getOpenStyle() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setBillStatusValue(Integer p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setCustomParam(String p0, String p1) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setFormId(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setPkId(Long p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setStatus(kd.bos.bill.OperationStatus p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
