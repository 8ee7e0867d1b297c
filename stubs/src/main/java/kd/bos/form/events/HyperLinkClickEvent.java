// Stand-in for the platform class kd.bos.form.events.HyperLinkClickEvent: a click on a hyperlink cell of a grid (the grid, the field and the row).
package kd.bos.form.events;

public class HyperLinkClickEvent extends java.util.EventObject {
    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getSource() {
        return super.getSource();
    }
}
