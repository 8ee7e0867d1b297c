// Stand-in for the platform class kd.bos.form.control.EntryGrid (skeleton; members as the code uses them).
package kd.bos.form.control;

public class EntryGrid extends kd.bos.form.control.Control {
    public EntryGrid() { }
    public void addHyperClickListener(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void addRowClickListener(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public kd.bos.form.control.EntryState getEntryState() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public int[] getSelectRows() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public java.math.BigDecimal getSum(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setColumnProperty(String p0, String p1, Boolean p2) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
