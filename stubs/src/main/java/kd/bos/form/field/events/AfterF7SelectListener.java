// Stand-in for the platform class kd.bos.form.field.events.AfterF7SelectListener: the members the code uses.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(kd.bos.form.field.events.AfterF7SelectEvent p0);
}
