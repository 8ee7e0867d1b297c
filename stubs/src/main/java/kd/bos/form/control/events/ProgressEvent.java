// Stand-in for the platform class kd.bos.form.control.events.ProgressEvent: a progress bar's poll; the listener sets the progress to show.
package kd.bos.form.control.events;

public class ProgressEvent extends java.util.EventObject {
    private Integer progress;

    public ProgressEvent(Object source) { super(source); }

    public void setProgress(int p0) {
        this.progress = p0;
    }

    /** The progress the listener set, or null. */
    public Integer getProgress() {
        return progress;
    }
}
