// Stand-in for the platform class kd.bos.entity.report.IReportListModel (skeleton; members as the code uses them).
package kd.bos.entity.report;

public interface IReportListModel {
    default kd.bos.entity.report.ReportQueryParam getReportQueryParam() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    default kd.bos.dataentity.entity.DynamicObject getRowData(int p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
