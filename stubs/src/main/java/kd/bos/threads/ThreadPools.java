// Stand-in for the platform class kd.bos.threads.ThreadPools (skeleton; members as the code uses them).
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String p0, Runnable p1) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public static kd.bos.threads.ThreadPool newFixedThreadPool(String p0, int p1) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
