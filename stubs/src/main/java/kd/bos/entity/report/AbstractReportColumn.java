// Stand-in for the platform class kd.bos.entity.report.AbstractReportColumn: a column (or column group) of a report grid.
package kd.bos.entity.report;

public class AbstractReportColumn {
    private String fieldKey;

    public AbstractReportColumn() { }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }
}
