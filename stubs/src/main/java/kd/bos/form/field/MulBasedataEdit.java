// Stand-in for the platform class kd.bos.form.field.MulBasedataEdit (skeleton; members as the code uses them).
package kd.bos.form.field;

public class MulBasedataEdit extends kd.bos.form.field.BasedataEdit {
    public MulBasedataEdit() { }
    public void addBeforeF7SelectListener(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
