// Stand-in for the platform class kd.bos.base.BaseShowParameter: opening parameters of a base-data or bill page (adds the primary key and bill status).
package kd.bos.base;

public class BaseShowParameter extends kd.bos.form.FormShowParameter {
    private Object pkId;
    private Integer billStatusValue;
    public BaseShowParameter() { }
    public kd.bos.form.OpenStyle getOpenStyle() {
        return super.getOpenStyle();
    }
    public void setBillStatusValue(Integer p0) {
        this.billStatusValue = p0;
    }
    public void setCustomParam(String p0, String p1) {
        super.setCustomParam(p0, (Object) p1);
    }
    public void setFormId(String p0) {
        super.setFormId(p0);
    }
    public void setPkId(Long p0) {
        this.pkId = p0;
    }
    public void setStatus(kd.bos.bill.OperationStatus p0) {
        super.setStatus(p0);
    }
}
