// Stand-in for the platform class kd.bos.form.ActionResult (skeleton; members as the code uses them).
package kd.bos.form;

public class ActionResult {
    public ActionResult() { }
    public void clear() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
