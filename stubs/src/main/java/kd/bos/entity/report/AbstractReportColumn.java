// Stand-in for the platform class kd.bos.entity.report.AbstractReportColumn (skeleton; members as the code uses them).
package kd.bos.entity.report;

public class AbstractReportColumn {
    public AbstractReportColumn() { }
}
