// Stand-in for the platform class kd.bos.entity.report.ReportColumnGroup: a group of report grid columns under one header.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends kd.bos.entity.report.AbstractReportColumn {
    private final List<AbstractReportColumn> children = new ArrayList<>();

    public ReportColumnGroup() { }

    public List<AbstractReportColumn> getChildren() {
        return children;
    }

    public String getFieldKey() {
        return super.getFieldKey();
    }
}
