// Stand-in for the platform class kd.bos.report.ReportList (skeleton; members as the code uses them).
package kd.bos.report;

public class ReportList extends kd.bos.form.control.Control {
    public ReportList() { }
    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public kd.bos.form.control.EntryState getEntryState() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public kd.bos.entity.report.IReportListModel getReportModel() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public kd.bos.form.IFormView getView() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void getVirtualData(int p0, int p1) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
