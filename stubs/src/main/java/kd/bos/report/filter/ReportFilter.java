// Stand-in for the platform class kd.bos.report.filter.ReportFilter: the filter panel of a report page; search runs the report's query.
package kd.bos.report.filter;

public class ReportFilter extends kd.bos.form.control.Control {
    public ReportFilter() { }

    public void search() {
        kd.bos.stub.runner.ReportCommands.query(kd.bos.stub.runner.FormView.of(view()));
    }
}
