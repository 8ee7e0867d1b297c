// Stand-in for the platform's kd.bos.dlock.DLock: an in-process lock keyed by name; a key held by another DLock makes tryLock return false until that one closes.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DLock implements AutoCloseable {
    private static final ConcurrentMap<String, DLock> HOLDERS = new ConcurrentHashMap<>();

    private final String key;
    private final String description;

    public DLock() {
        this("", "");
    }

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public static kd.bos.dlock.DLock create(String key, String description) {
        if (key == null) {
            throw new IllegalArgumentException("lock key is null");
        }
        return new DLock(key, description);
    }

    /** Takes the lock when it is free or already held by this holder; false when another holder has it. */
    public boolean tryLock() {
        DLock holder = HOLDERS.putIfAbsent(key, this);
        return holder == null || holder == this;
    }

    /** Releases the lock if this holder has it. */
    public void close() {
        HOLDERS.remove(key, this);
    }

    @Override
    public String toString() {
        return "DLock[" + key + ": " + description + "]";
    }
}
