// Stand-in for the platform's open style of a form (show type and target container).
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;
    private String targetKey;

    public OpenStyle() { }
    public void setShowType(kd.bos.form.ShowType p0) {
        this.showType = p0;
    }
    public void setTargetKey(String p0) {
        this.targetKey = p0;
    }
}
