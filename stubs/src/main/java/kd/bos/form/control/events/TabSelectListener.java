// Stand-in for the platform class kd.bos.form.control.events.TabSelectListener: the members the code uses.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(kd.bos.form.control.events.TabSelectEvent p0);
}
