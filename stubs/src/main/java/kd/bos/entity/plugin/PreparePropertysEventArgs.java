// Stand-in for the platform class kd.bos.entity.plugin.PreparePropertysEventArgs: the fields an operation loads (a mutable list the plug-ins add to).
package kd.bos.entity.plugin;

public class PreparePropertysEventArgs extends java.util.EventObject {
    private final java.util.List<String> fieldKeys = new java.util.ArrayList<>();
    public PreparePropertysEventArgs(Object source) { super(source); }
    public java.util.List<String> getFieldKeys() {
        return fieldKeys;
    }
}
