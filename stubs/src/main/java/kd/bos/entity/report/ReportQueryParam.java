// Stand-in for the platform class kd.bos.entity.report.ReportQueryParam (skeleton; members as the code uses them).
package kd.bos.entity.report;

public class ReportQueryParam {
    public ReportQueryParam() { }
    public kd.bos.entity.report.FilterInfo getFilter() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
