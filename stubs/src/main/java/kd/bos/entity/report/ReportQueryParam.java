// Stand-in for the platform class kd.bos.entity.report.ReportQueryParam: the parameter of a report query, holding its filter values.
package kd.bos.entity.report;

public class ReportQueryParam {
    private final FilterInfo filter = new FilterInfo();

    public ReportQueryParam() { }

    public kd.bos.entity.report.FilterInfo getFilter() {
        return filter;
    }
}
