// Stand-in for the platform class kd.bos.form.control.events.BeforeItemClickEvent: a toolbar item click about to be handled; may be cancelled.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends java.util.EventObject {
    private String itemKey;
    private String operationKey;
    private boolean cancel;
    public BeforeItemClickEvent(Object source) { super(source); }
    public String getItemKey() {
        return itemKey;
    }
    public void setCancel(boolean p0) {
        this.cancel = p0;
    }
}
