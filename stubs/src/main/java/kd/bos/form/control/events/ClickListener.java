// Stand-in for the platform class kd.bos.form.control.events.ClickListener: the members the code uses.
package kd.bos.form.control.events;

public interface ClickListener {
    void click(java.util.EventObject p0);
}
