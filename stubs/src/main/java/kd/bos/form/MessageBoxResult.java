// Stand-in for the platform class kd.bos.form.MessageBoxResult (skeleton; members as the code uses them).
package kd.bos.form;

public class MessageBoxResult {
    public static final kd.bos.form.MessageBoxResult Yes = new kd.bos.form.MessageBoxResult("Yes");
    private final String name;
    protected MessageBoxResult(String name) { this.name = name; }
    public String name() { return name; }
    @Override public String toString() { return name; }
    public int getValue() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
