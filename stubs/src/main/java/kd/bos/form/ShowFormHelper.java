// Stand-in for the platform class kd.bos.form.ShowFormHelper (skeleton; members as the code uses them).
package kd.bos.form;

public class ShowFormHelper {
    public static kd.bos.list.ListShowParameter createShowListForm(String p0, boolean p1, int p2, boolean p3) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
