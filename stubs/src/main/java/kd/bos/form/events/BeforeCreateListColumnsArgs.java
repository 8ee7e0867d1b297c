// Stand-in for the platform class kd.bos.form.events.BeforeCreateListColumnsArgs (skeleton; members as the code uses them).
package kd.bos.form.events;

public class BeforeCreateListColumnsArgs extends java.util.EventObject {
    public BeforeCreateListColumnsArgs(Object source) { super(source); }
    public java.util.List<kd.bos.list.IListColumn> getListColumns() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setListColumns(java.util.List<kd.bos.list.IListColumn> p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
