// Stand-in for the platform class kd.bos.report.events.CreateColumnEvent: raised after a report grid's columns are made; the plug-in may hide, caption or freeze them.
package kd.bos.report.events;

public class CreateColumnEvent extends java.util.EventObject {
    private final java.util.List<kd.bos.entity.report.AbstractReportColumn> columns;

    public CreateColumnEvent(Object source, java.util.List<kd.bos.entity.report.AbstractReportColumn> columns) {
        super(source);
        this.columns = columns;
    }

    public java.util.List<kd.bos.entity.report.AbstractReportColumn> getColumns() {
        return columns;
    }
}
