// Stand-in for the platform class kd.bos.entity.qing.Field: a column of an analytics (Qing) data set.
package kd.bos.entity.qing;

public class Field {
    private String key;
    private kd.bos.dataentity.entity.LocaleString name;
    private int fieldType;

    public Field() { }

    public String getKey() {
        return key;
    }

    public void setFieldType(int p0) {
        this.fieldType = p0;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setKey(String p0) {
        this.key = p0;
    }

    public void setName(kd.bos.dataentity.entity.LocaleString p0) {
        this.name = p0;
    }

    public kd.bos.dataentity.entity.LocaleString getName() {
        return name;
    }
}
