// Stand-in for the platform class kd.bos.entity.plugin.PreparePropertysEventArgs (skeleton; members as the code uses them).
package kd.bos.entity.plugin;

public class PreparePropertysEventArgs extends java.util.EventObject {
    public PreparePropertysEventArgs(Object source) { super(source); }
    public java.util.List<String> getFieldKeys() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
