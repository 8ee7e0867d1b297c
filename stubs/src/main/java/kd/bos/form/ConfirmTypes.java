// Stand-in for the platform class kd.bos.form.ConfirmTypes: the members the code uses.
package kd.bos.form;

public class ConfirmTypes {
    public static final kd.bos.form.ConfirmTypes Default = new kd.bos.form.ConfirmTypes("Default");
    public static final kd.bos.form.ConfirmTypes Delete = new kd.bos.form.ConfirmTypes("Delete");
    private final String name;
    protected ConfirmTypes(String name) { this.name = name; }
    public String name() { return name; }
    @Override public String toString() { return name; }
}
