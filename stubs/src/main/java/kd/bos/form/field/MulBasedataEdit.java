// Stand-in for the platform class kd.bos.form.field.MulBasedataEdit: a multi-select base-data field editor.
package kd.bos.form.field;

public class MulBasedataEdit extends kd.bos.form.field.BasedataEdit {
    public MulBasedataEdit() { }
    public void addBeforeF7SelectListener(Object p0) {
        listen("beforeF7Select", p0);
    }
}
