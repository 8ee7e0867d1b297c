// Stand-in for the platform class kd.bos.dlock.DLock (skeleton; members as the code uses them).
package kd.bos.dlock;

public class DLock implements AutoCloseable {
    public DLock() { }
    public void close() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public static kd.bos.dlock.DLock create(String p0, String p1) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public boolean tryLock() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
