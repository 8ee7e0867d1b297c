// Stand-in for the platform class kd.bos.report.events.FormatShowFilterEvent (skeleton; members as the code uses them).
package kd.bos.report.events;

public class FormatShowFilterEvent extends java.util.EventObject {
    public FormatShowFilterEvent(Object source) { super(source); }
}
