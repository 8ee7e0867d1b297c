// Stand-in for the platform class kd.bos.report.events.CreateColumnEvent (skeleton; members as the code uses them).
package kd.bos.report.events;

public class CreateColumnEvent extends java.util.EventObject {
    public CreateColumnEvent(Object source) { super(source); }
    public java.util.List<kd.bos.entity.report.AbstractReportColumn> getColumns() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
