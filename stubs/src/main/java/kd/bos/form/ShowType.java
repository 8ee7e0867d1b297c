// Stand-in for the platform class kd.bos.form.ShowType: the members the code uses.
package kd.bos.form;

public class ShowType {
    public static final kd.bos.form.ShowType Floating = new kd.bos.form.ShowType("Floating");
    public static final kd.bos.form.ShowType MainNewTabPage = new kd.bos.form.ShowType("MainNewTabPage");
    public static final kd.bos.form.ShowType Modal = new kd.bos.form.ShowType("Modal");
    private final String name;
    protected ShowType(String name) { this.name = name; }
    public String name() { return name; }
    @Override public String toString() { return name; }
}
