// Stand-in for the platform class kd.bos.form.MessageBoxOptions: the members the code uses.
package kd.bos.form;

public class MessageBoxOptions {
    public static final kd.bos.form.MessageBoxOptions OKCancel = new kd.bos.form.MessageBoxOptions("OKCancel");
    public static final kd.bos.form.MessageBoxOptions YesNo = new kd.bos.form.MessageBoxOptions("YesNo");
    private final String name;
    protected MessageBoxOptions(String name) { this.name = name; }
    public String name() { return name; }
    @Override public String toString() { return name; }
}
