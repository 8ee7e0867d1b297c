// Stand-in for the platform class kd.bos.form.control.ProgressBar: a progress bar; the host calls its listeners' onProgress until it is stopped.
package kd.bos.form.control;

public class ProgressBar extends kd.bos.form.control.Control {
    public ProgressBar() { }
    public void addProgressListener(Object p0) {
        listen("progress", p0);
    }
    public void setPercent(int p0, String p1) {
        record("percent", p0);
        record("text", p1);
    }
    public void start() {
        record("started", Boolean.TRUE);
    }
    public void stop() {
        record("started", Boolean.FALSE);
    }
}
