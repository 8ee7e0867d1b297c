// Stand-in for the platform class kd.bos.form.events.BeforeCreateListDataProviderArgs (skeleton; members as the code uses them).
package kd.bos.form.events;

public class BeforeCreateListDataProviderArgs extends java.util.EventObject {
    public BeforeCreateListDataProviderArgs(Object source) { super(source); }
    public void setListDataProvider(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
