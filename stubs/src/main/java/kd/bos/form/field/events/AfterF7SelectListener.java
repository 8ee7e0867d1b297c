// Stand-in for the platform class kd.bos.form.field.events.AfterF7SelectListener (skeleton; members as the code uses them).
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(kd.bos.form.field.events.AfterF7SelectEvent p0);
}
