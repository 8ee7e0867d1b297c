// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.utils.AcaMutexHelper (in-process mutex per cost account).
package kd.macc.cad.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.enums.AcaMutexEnum;

public class AcaMutexHelper {
    /** Keys of the locks held. */
    private static final Map<String, Boolean> LOCKS = new ConcurrentHashMap<>();

    /** Takes the lock; returns an error message when another holder has it, null on success. */
    public static String requireMutex(AcaMutexEnum type, Long costAccountId) {
        Boolean current = LOCKS.putIfAbsent(key(type, costAccountId), Boolean.TRUE);
        if (current == null) {
            return null;
        }
        return ResManager.loadKDString("该成本账簿正在进行计算，请稍后再试。", "AcaMutexHelper_0", "macc-cad-common");
    }

    public static void releaseMutex(AcaMutexEnum type, Long costAccountId) {
        LOCKS.remove(key(type, costAccountId));
    }

    private static String key(AcaMutexEnum type, Long costAccountId) {
        return type.getGroupKey() + "_" + costAccountId;
    }
}
