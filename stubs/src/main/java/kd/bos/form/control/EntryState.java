// Stand-in for the platform class kd.bos.form.control.EntryState (skeleton; members as the code uses them).
package kd.bos.form.control;

public class EntryState {
    public EntryState() { }
    public String getFocusField() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public int[] getSelectedRows() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
