// Stand-in for the platform class kd.bos.form.control.events.RowClickEvent: the user clicked a row of an entry grid.
package kd.bos.form.control.events;

public class RowClickEvent extends java.util.EventObject {
    private final int row;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
