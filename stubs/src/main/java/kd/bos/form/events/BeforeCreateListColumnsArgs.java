// Stand-in for the platform class kd.bos.form.events.BeforeCreateListColumnsArgs: the columns a list is about to show (the plug-ins may change or replace them).
package kd.bos.form.events;

public class BeforeCreateListColumnsArgs extends java.util.EventObject {
    private java.util.List<kd.bos.list.IListColumn> listColumns;
    public BeforeCreateListColumnsArgs(Object source) { this(source, new java.util.ArrayList<>()); }

    // Stand-in internal: built by the list page.
    public BeforeCreateListColumnsArgs(Object source, java.util.List<kd.bos.list.IListColumn> columns) {
        super(source);
        this.listColumns = columns;
    }
    public java.util.List<kd.bos.list.IListColumn> getListColumns() {
        return listColumns;
    }
    public void setListColumns(java.util.List<kd.bos.list.IListColumn> p0) {
        this.listColumns = p0;
    }
}
