// Stand-in for the platform class kd.bos.entity.datamodel.events.PackageDataEvent: one list cell as the list packages it for showing (the column, the row's record, the text shown).
package kd.bos.entity.datamodel.events;

public class PackageDataEvent extends java.util.EventObject {
    private kd.bos.dataentity.entity.DynamicObject rowData;
    private String formatValue;

    public PackageDataEvent(Object source) { super(source); }

    // Stand-in internal: the cell of the column (source) in the row, showing the text until a plug-in formats it.
    public PackageDataEvent(Object column, kd.bos.dataentity.entity.DynamicObject rowData, String text) {
        super(column);
        this.rowData = rowData;
        this.formatValue = text;
    }

    public kd.bos.dataentity.entity.DynamicObject getRowData() {
        return rowData;
    }

    public void setFormatValue(String p0) {
        this.formatValue = p0;
    }

    // Stand-in internal: the text the cell shows.
    public String formatValue() {
        return formatValue;
    }
}
