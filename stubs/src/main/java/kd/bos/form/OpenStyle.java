// Stand-in for the platform class kd.bos.form.OpenStyle (skeleton; members as the code uses them).
package kd.bos.form;

public class OpenStyle {
    public OpenStyle() { }
    public void setShowType(kd.bos.form.ShowType p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setTargetKey(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
