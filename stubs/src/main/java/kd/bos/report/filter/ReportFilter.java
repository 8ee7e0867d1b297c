// Stand-in for the platform class kd.bos.report.filter.ReportFilter (skeleton; members as the code uses them).
package kd.bos.report.filter;

public class ReportFilter extends kd.bos.form.control.Control {
    public ReportFilter() { }
    public void search() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
