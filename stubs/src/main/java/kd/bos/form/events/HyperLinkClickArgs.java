// Stand-in for the platform class kd.bos.form.events.HyperLinkClickArgs: a hyperlink click on a bill list, which the list plug-in may cancel.
package kd.bos.form.events;

public class HyperLinkClickArgs extends java.util.EventObject {
    private final kd.bos.form.events.HyperLinkClickEvent hyperLinkClickEvent;
    private boolean cancel;

    public HyperLinkClickArgs(kd.bos.form.events.HyperLinkClickEvent event) {
        super(event.getSource());
        this.hyperLinkClickEvent = event;
    }

    public kd.bos.form.events.HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public void setCancel(boolean p0) {
        this.cancel = p0;
    }

    public boolean isCancel() {
        return cancel;
    }
}
