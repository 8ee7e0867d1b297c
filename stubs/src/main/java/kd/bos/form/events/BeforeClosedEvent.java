// Stand-in for the platform class kd.bos.form.events.BeforeClosedEvent: a form about to close; plug-ins may cancel.
package kd.bos.form.events;

public class BeforeClosedEvent extends java.util.EventObject {
    private boolean cancel;
    public BeforeClosedEvent(Object source) { super(source); }
    public void setCancel(boolean p0) {
        this.cancel = p0;
    }
}
