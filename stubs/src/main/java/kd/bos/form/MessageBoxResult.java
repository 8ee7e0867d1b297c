// Stand-in for the platform class kd.bos.form.MessageBoxResult (answers of a message box; the runner makes the other answers).
package kd.bos.form;

public class MessageBoxResult {
    public static final kd.bos.form.MessageBoxResult Yes = new kd.bos.form.MessageBoxResult("Yes");
    private final String name;
    protected MessageBoxResult(String name) { this.name = name; }
    public String name() { return name; }
    @Override public String toString() { return name; }
    public int getValue() {
        switch (name) {
            case "Yes": return 6;
            case "No": return 7;
            case "OK": return 1;
            default: return 2;
        }
    }
}
