// Stand-in for the platform's kd.bos.form.operate.MutexHelper: in-process operation mutexes keyed by entity, data id and operation.
package kd.bos.form.operate;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;

public class MutexHelper {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private static String key(String entity, String id, String opKey) {
        return entity + "|" + id + "|" + opKey;
    }

    /** Releases the mutex taken by {@link #require} for the same entity, operation and id. */
    public static void release(String entity, String opKey, String id) {
        HELD.remove(key(entity, id, opKey));
    }

    /**
     * Takes the mutex on (entity, id, operation). When it is already held the call returns false and
     * appends the reason to {@code message}. The fourth argument (strictness) changes nothing in process.
     */
    public static boolean require(String entity, int id, String opKey, boolean strict, StringBuilder message) {
        if (HELD.add(key(entity, String.valueOf(id), opKey))) {
            return true;
        }
        if (message != null) {
            message.append(ResManager.loadKDString("数据正在被其他操作（%1$s）锁定，请稍后再试。", "MutexHelper_0", "bos-stubs", opKey, entity, id));
        }
        return false;
    }
}
