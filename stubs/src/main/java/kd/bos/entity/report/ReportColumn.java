// Stand-in for the platform class kd.bos.entity.report.ReportColumn (skeleton; members as the code uses them).
package kd.bos.entity.report;

public class ReportColumn extends kd.bos.entity.report.AbstractReportColumn {
    public ReportColumn() { }
    public String getFieldKey() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setCaption(kd.bos.dataentity.entity.LocaleString p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setFreeze(boolean p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setHide(boolean p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
