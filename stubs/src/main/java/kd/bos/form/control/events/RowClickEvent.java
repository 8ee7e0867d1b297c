// Stand-in for the platform class kd.bos.form.control.events.RowClickEvent (skeleton; members as the code uses them).
package kd.bos.form.control.events;

public class RowClickEvent extends java.util.EventObject {
    public RowClickEvent(Object source) { super(source); }
}
