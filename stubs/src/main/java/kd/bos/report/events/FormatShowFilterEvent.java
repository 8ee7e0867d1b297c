// Stand-in for the platform class kd.bos.report.events.FormatShowFilterEvent: raised when a report shows its filter summary.
package kd.bos.report.events;

public class FormatShowFilterEvent extends java.util.EventObject {
    public FormatShowFilterEvent(Object source) { super(source); }
}
