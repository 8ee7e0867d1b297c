// Stand-in for the platform class kd.bos.form.control.events.TabSelectListener (skeleton; members as the code uses them).
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(kd.bos.form.control.events.TabSelectEvent p0);
}
