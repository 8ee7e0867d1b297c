// Stand-in for the platform class kd.bos.form.field.events.BeforeF7SelectListener: the members the code uses.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(kd.bos.form.field.events.BeforeF7SelectEvent p0);
}
