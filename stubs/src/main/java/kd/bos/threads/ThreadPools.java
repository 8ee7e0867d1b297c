// Stand-in for the platform's kd.bos.threads.ThreadPools: in-process thread pools and one-off background threads.
package kd.bos.threads;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {
    private static final Log LOG = LogFactory.getLog(ThreadPools.class);
    private static final AtomicInteger ONCE = new AtomicInteger();

    /** Runs the task once on a new daemon thread named after the caller's name. */
    public static void executeOnce(String name, Runnable task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                LOG.error("background task " + name + " failed", e);
                throw e;
            }
        }, name + "-once-" + ONCE.incrementAndGet());
        t.setDaemon(true);
        t.start();
    }

    public static kd.bos.threads.ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name, size);
    }
}
