// Stand-in for the platform class kd.bos.form.field.ComboItem: one item of a drop-down (caption, value, visibility).
package kd.bos.form.field;

public class ComboItem {
    private kd.bos.dataentity.entity.LocaleString caption;
    private String value;
    private boolean itemVisible = true;

    public ComboItem() { }
    public ComboItem(kd.bos.dataentity.entity.LocaleString p0, String p1) {
        this.caption = p0;
        this.value = p1;
    }
    public String getValue() {
        return value;
    }
    public void setCaption(kd.bos.dataentity.entity.LocaleString p0) {
        this.caption = p0;
    }
    public void setItemVisible(boolean p0) {
        this.itemVisible = p0;
    }
    /**
     * Stores String.valueOf of any object, null staying null; the platform setter takes a String.
     */
    public void setValue(Object p0) {
        this.value = p0 == null ? null : String.valueOf(p0);
    }
    @Override
    public String toString() {
        return value + "=" + caption;
    }
}
