// Stand-in for the platform class kd.bos.threads.ThreadPool (skeleton; members as the code uses them).
package kd.bos.threads;

public class ThreadPool {
    public ThreadPool() { }
    public void close() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void execute(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
