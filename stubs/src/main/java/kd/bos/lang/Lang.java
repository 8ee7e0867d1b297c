// Stand-in for the platform class kd.bos.lang.Lang (skeleton; members as the code uses them).
package kd.bos.lang;

public class Lang {
    public Lang() { }
    public static kd.bos.lang.Lang get() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
