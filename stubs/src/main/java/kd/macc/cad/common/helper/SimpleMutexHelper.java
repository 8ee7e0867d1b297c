// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.SimpleMutexHelper (in-process locks per cost account and manufacturing org).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;

public class SimpleMutexHelper {
    /** Keys of the locks held. */
    private static final Map<String, Boolean> LOCKS = new ConcurrentHashMap<>();

    /** Takes the locks of the cost account (per manufacturing org when multi-factory); an error message when one is held, null on success. */
    public static String checkMutexAndLock(String groupKey, boolean enableMulFactory, Long costAccountId, Set<Long> manuOrgIds) {
        List<String> taken = new ArrayList<>();
        for (String key : keys(groupKey, enableMulFactory, costAccountId, manuOrgIds)) {
            if (LOCKS.putIfAbsent(key, Boolean.TRUE) != null) {
                for (String takenKey : taken) {
                    LOCKS.remove(takenKey);
                }
                return ResManager.loadKDString("数据正在被其他用户处理，请稍后再试。", "SimpleMutexHelper_0", "macc-cad-common");
            }
            taken.add(key);
        }
        return null;
    }

    public static void releaseMuteFromSet(String groupKey, boolean enableMulFactory, Long costAccountId, Set<Long> manuOrgIds) {
        for (String key : keys(groupKey, enableMulFactory, costAccountId, manuOrgIds)) {
            LOCKS.remove(key);
        }
    }

    private static List<String> keys(String groupKey, boolean enableMulFactory, Long costAccountId, Set<Long> manuOrgIds) {
        List<String> keys = new ArrayList<>();
        if (enableMulFactory && manuOrgIds != null && !manuOrgIds.isEmpty()) {
            for (Long manuOrgId : manuOrgIds) {
                keys.add(groupKey + "_" + costAccountId + "_" + manuOrgId);
            }
        } else {
            keys.add(groupKey + "_" + costAccountId);
        }
        return keys;
    }
}
