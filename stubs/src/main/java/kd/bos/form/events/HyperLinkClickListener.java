// Stand-in for the platform class kd.bos.form.events.HyperLinkClickListener: the members the code uses.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(kd.bos.form.events.HyperLinkClickEvent p0);
}
