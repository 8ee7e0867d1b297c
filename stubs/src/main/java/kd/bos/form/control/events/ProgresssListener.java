// Stand-in for the platform class kd.bos.form.control.events.ProgresssListener: the members the code uses.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(kd.bos.form.control.events.ProgressEvent p0);
}
