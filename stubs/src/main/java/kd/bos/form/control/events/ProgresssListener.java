// Stand-in for the platform class kd.bos.form.control.events.ProgresssListener (skeleton; members as the code uses them).
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(kd.bos.form.control.events.ProgressEvent p0);
}
