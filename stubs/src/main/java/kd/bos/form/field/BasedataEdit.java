// Stand-in for the platform class kd.bos.form.field.BasedataEdit: a base-data field editor; F7 listeners are called by the host on a lookup.
package kd.bos.form.field;

public class BasedataEdit extends kd.bos.form.field.FieldEdit {
    public BasedataEdit() { }
    public void addAfterF7SelectListener(kd.bos.form.field.events.AfterF7SelectListener p0) {
        listen("afterF7Select", p0);
    }
    public void addBeforeF7SelectListener(kd.bos.form.field.events.BeforeF7SelectListener p0) {
        listen("beforeF7Select", p0);
    }
    public void setMustInput(Object p0) {
        record("mustInput", p0);
    }
}
