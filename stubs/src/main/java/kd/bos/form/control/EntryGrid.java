// Stand-in for the platform class kd.bos.form.control.EntryGrid: the grid of an entry; sums come from the page's model, selection from the user's picks.
package kd.bos.form.control;

public class EntryGrid extends kd.bos.form.control.Control {
    public EntryGrid() { }
    public void addHyperClickListener(Object p0) {
        listen("hyperLinkClick", p0);
    }
    public void addRowClickListener(Object p0) {
        listen("entryRowClick", p0);
    }
    public kd.bos.form.control.EntryState getEntryState() {
        EntryState state = new EntryState();
        try {
            java.lang.reflect.Field f = EntryState.class.getDeclaredField("selectedRows");
            f.setAccessible(true);
            f.set(state, getSelectRows());
            f = EntryState.class.getDeclaredField("focusField");
            f.setAccessible(true);
            f.set(state, recorded("focusField"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return state;
    }
    /** The rows the user selected (the focus row alone is no selection); rows deleted since then drop out. */
    public int[] getSelectRows() {
        int[] selected = (int[]) recorded("selectRows");
        if (selected == null) {
            return new int[0];
        }
        int count = view().getModel().getEntryRowCount(getKey());
        return java.util.Arrays.stream(selected).filter(r -> r >= 0 && r < count).toArray();
    }
    public java.math.BigDecimal getSum(String p0) {
        java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
        for (kd.bos.dataentity.entity.DynamicObject row : view().getModel().getEntryEntity(getKey())) {
            java.math.BigDecimal v = row.getBigDecimal(p0);
            if (v != null) {
                sum = sum.add(v);
            }
        }
        return sum;
    }
    public void setColumnProperty(String p0, String p1, Boolean p2) {
        record(p0 + "." + p1, p2);
    }
}
