// Stand-in for the platform class kd.bos.report.ReportShowParameter: opening parameters of a report page (with its query parameter).
package kd.bos.report;

public class ReportShowParameter extends kd.bos.form.FormShowParameter {
    private kd.bos.entity.report.ReportQueryParam queryParam;
    private boolean hasRight = true;
    public ReportShowParameter() { }
    public java.util.Map<String, Object> getCustomParams() {
        return super.getCustomParams();
    }
    public kd.bos.form.OpenStyle getOpenStyle() {
        return super.getOpenStyle();
    }
    public kd.bos.entity.report.ReportQueryParam getReportQueryParam() {
        return queryParam;
    }
    public void setCaption(String p0) {
        super.setCaption(p0);
    }
    public void setCustomParam(String p0, String p1) {
        super.setCustomParam(p0, (Object) p1);
    }
    public void setCustomParams(java.util.Map<String, Object> p0) {
        super.setCustomParams(p0);
    }
    public void setFormId(String p0) {
        super.setFormId(p0);
    }
    /**
     * This stub only stores the flag; nothing here reads it.
     */
    public void setHasRight(boolean p0) {
        this.hasRight = p0;
    }
    public void setQueryParam(kd.bos.entity.report.ReportQueryParam p0) {
        this.queryParam = p0;
    }
}
