// Stand-in for the platform class kd.bos.form.control.events.ClickListener (skeleton; members as the code uses them).
package kd.bos.form.control.events;

public interface ClickListener {
    void click(java.util.EventObject p0);
}
