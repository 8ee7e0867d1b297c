// Stand-in for the platform's kd.bos.servicehelper.DBServiceHelper: ids from the in-process generator.
package kd.bos.servicehelper;

public class DBServiceHelper {
    public static Long genGlobalLongId() {
        return kd.bos.id.ID.genLongId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = kd.bos.id.ID.genLongId();
        }
        return ids;
    }
}
