// Stand-in for the platform class kd.bos.dataentity.entity.LocaleString (skeleton; members as the code uses them).
package kd.bos.dataentity.entity;

public class LocaleString {
    public LocaleString() { }
    public LocaleString(Object p0) { }
    public LocaleString(String p0, Object p1) { }
    public String getLocaleValue() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
