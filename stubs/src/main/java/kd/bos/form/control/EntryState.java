// Stand-in for the platform's entry state of a grid: the focused field and the selected rows.
package kd.bos.form.control;

public class EntryState {
    private String focusField;
    private int[] selectedRows = new int[0];
    public EntryState() { }
    public String getFocusField() {
        return focusField;
    }
    public int[] getSelectedRows() {
        return selectedRows;
    }
}
