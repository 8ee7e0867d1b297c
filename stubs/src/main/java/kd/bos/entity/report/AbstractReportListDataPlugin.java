// Stand-in for the platform class kd.bos.entity.report.AbstractReportListDataPlugin (skeleton; members as the code uses them).
package kd.bos.entity.report;

public class AbstractReportListDataPlugin {
    public AbstractReportListDataPlugin() { }
    public java.util.List<kd.bos.entity.report.AbstractReportColumn> getColumns(java.util.List<kd.bos.entity.report.AbstractReportColumn> p0) throws Throwable {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public kd.bos.entity.report.ReportQueryParam getQueryParam() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public Object getSelectedObj() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setProgress(int p0) {
    }
    public kd.bos.algo.DataSet query(kd.bos.entity.report.ReportQueryParam p0, Object p1) throws Throwable {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
