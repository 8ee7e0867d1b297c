// Stand-in for the platform class kd.bos.entity.report.IReportListModel: the rows of a report grid.
package kd.bos.entity.report;

public interface IReportListModel {
    kd.bos.entity.report.ReportQueryParam getReportQueryParam();
    kd.bos.dataentity.entity.DynamicObject getRowData(int p0);
}
