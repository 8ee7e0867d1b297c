// Stand-in for the platform class kd.bos.form.control.events.BeforeClickEvent: a click about to be handled (source: the control); may be cancelled.
package kd.bos.form.control.events;

public class BeforeClickEvent extends java.util.EventObject {
    private boolean cancel;
    public BeforeClickEvent(Object source) { super(source); }
    public Object getSource() {
        return source;
    }
    public void setCancel(boolean p0) {
        this.cancel = p0;
    }
}
