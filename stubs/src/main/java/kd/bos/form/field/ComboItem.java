// Stand-in for the platform class kd.bos.form.field.ComboItem (skeleton; members as the code uses them).
package kd.bos.form.field;

public class ComboItem {
    public ComboItem() { }
    public ComboItem(kd.bos.dataentity.entity.LocaleString p0, String p1) { }
    public String getValue() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setCaption(kd.bos.dataentity.entity.LocaleString p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setItemVisible(boolean p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setValue(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
