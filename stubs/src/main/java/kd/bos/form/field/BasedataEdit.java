// Stand-in for the platform class kd.bos.form.field.BasedataEdit (skeleton; members as the code uses them).
package kd.bos.form.field;

public class BasedataEdit extends kd.bos.form.field.FieldEdit {
    public BasedataEdit() { }
    public void addAfterF7SelectListener(kd.bos.form.field.events.AfterF7SelectListener p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void addBeforeF7SelectListener(kd.bos.form.field.events.BeforeF7SelectListener p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setMustInput(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
