// Stand-in for the platform class kd.bos.entity.report.AbstractReportListDataPlugin: a report's data plug-in; the runner's host sets its query parameter and calls query.
package kd.bos.entity.report;

public class AbstractReportListDataPlugin {
    private ReportQueryParam queryParam;
    private Object selectedObj;
    private int progress;

    public AbstractReportListDataPlugin() { }

    /** The grid's columns as the data plug-in wants them; the base keeps the designed ones. */
    public java.util.List<kd.bos.entity.report.AbstractReportColumn> getColumns(java.util.List<kd.bos.entity.report.AbstractReportColumn> p0) throws Throwable {
        return p0;
    }

    public kd.bos.entity.report.ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public Object getSelectedObj() {
        return selectedObj;
    }

    public void setProgress(int p0) {
        this.progress = p0;
    }

    /** The data of the report; every report's data plug-in overrides it. */
    public kd.bos.algo.DataSet query(kd.bos.entity.report.ReportQueryParam p0, Object p1) throws Throwable {
        throw new UnsupportedOperationException(getClass().getName() + " does not override query");
    }
}
