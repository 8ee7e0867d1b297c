// Stand-in for the platform class kd.bos.entity.qing.Field (skeleton; members as the code uses them).
package kd.bos.entity.qing;

public class Field {
    public Field() { }
    public String getKey() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setFieldType(int p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setKey(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setName(kd.bos.dataentity.entity.LocaleString p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
