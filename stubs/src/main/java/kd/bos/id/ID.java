// Stand-in for the platform class kd.bos.id.ID (skeleton; members as the code uses them).
package kd.bos.id;

public class ID {
    public static long genLongId() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public static String genStringId() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
