// Stand-in for the platform class kd.bos.form.field.events.BeforeFilterF7SelectEvent (skeleton; members as the code uses them).
package kd.bos.form.field.events;

public class BeforeFilterF7SelectEvent extends java.util.EventObject {
    public BeforeFilterF7SelectEvent(Object source) { super(source); }
    public String getFieldName() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public java.util.List<kd.bos.orm.query.QFilter> getQfilters() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
