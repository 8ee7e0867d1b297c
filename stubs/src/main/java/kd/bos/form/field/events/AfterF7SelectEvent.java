// Stand-in for the platform class kd.bos.form.field.events.AfterF7SelectEvent: the members the code uses.
package kd.bos.form.field.events;

public class AfterF7SelectEvent extends java.util.EventObject {
    public AfterF7SelectEvent(Object source) { super(source); }
}
