// Stand-in for the platform class kd.bos.entity.report.ReportColumnGroup (skeleton; members as the code uses them).
package kd.bos.entity.report;

public class ReportColumnGroup extends kd.bos.entity.report.AbstractReportColumn {
    public ReportColumnGroup() { }
    public java.util.List<kd.bos.entity.report.AbstractReportColumn> getChildren() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public String getFieldKey() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
