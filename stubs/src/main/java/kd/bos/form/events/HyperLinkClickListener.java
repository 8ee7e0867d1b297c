// Stand-in for the platform class kd.bos.form.events.HyperLinkClickListener (skeleton; members as the code uses them).
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(kd.bos.form.events.HyperLinkClickEvent p0);
}
