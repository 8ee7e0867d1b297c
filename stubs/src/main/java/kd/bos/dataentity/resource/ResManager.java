// Stand-in for the platform class kd.bos.dataentity.resource.ResManager (skeleton; members as the code uses them).
package kd.bos.dataentity.resource;

public class ResManager {
    public static kd.bos.dataentity.entity.LocaleString getLocaleString(String p0, String p1, String p2) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static String loadKDString(String p0, String p1, String p2, Object... p3) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static String loadResFormat(String p0, String p1, String p2, Object... p3) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
