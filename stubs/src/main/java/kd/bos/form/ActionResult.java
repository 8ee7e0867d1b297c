// Stand-in for the platform class kd.bos.form.ActionResult: the view's pending client actions (the runner prints them at once, so nothing is pending).
package kd.bos.form;

public class ActionResult {
    private final java.util.List<Object> actions = new java.util.ArrayList<>();

    public ActionResult() { }
    public void clear() {
        actions.clear();
    }
}
