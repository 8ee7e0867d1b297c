// Stand-in for the platform class kd.bos.form.control.events.RowClickEventListener: the members the code uses.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    void entryRowClick(kd.bos.form.control.events.RowClickEvent p0);
}
