// Stand-in for the platform's kd.bos.threads.ThreadPool: a named fixed-size executor in process.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPool {
    private static final Log LOG = LogFactory.getLog(ThreadPool.class);

    private final String name;
    private final ExecutorService executor;

    public ThreadPool() {
        this("pool", 1);
    }

    ThreadPool(String name, int size) {
        this.name = name;
        AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = new Thread(() -> {
                try {
                    r.run();
                } catch (RuntimeException | Error e) {
                    LOG.error("task of thread pool " + name + " failed", e);
                    throw e;
                }
            }, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        this.executor = Executors.newFixedThreadPool(Math.max(1, size), factory);
    }

    /** Lets the submitted tasks finish and takes no new ones. */
    public void close() {
        executor.shutdown();
    }

    /** Runs a {@link Runnable} (or a {@link Callable}) on one of the pool's threads. */
    public void execute(Object task) {
        if (task instanceof Runnable) {
            executor.execute((Runnable) task);
        } else if (task instanceof Callable) {
            executor.submit((Callable<?>) task);
        } else {
            throw new IllegalArgumentException("not a task for thread pool " + name + ": " + task);
        }
    }

}
