/*
 * Keeps calculations that must not overlap from running together. Book-level calls pass through to
 * SimpleMutexHelper. The X mutex methods take a DLock under a key from getLockKey and keep it in
 * X_LOCKS until releaseXMutex closes it. getCostTypeIdBy also answers which cost type is current
 * for a cost account.
 */
package kd.macc.sca.algox.wip;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;

/**
 * 成本计算互斥。
 * 期末计算、完工结算、材料分配按成本账簿（多工厂时按生产组织）加锁，交给 SimpleMutexHelper；
 * 差异分摊、成本还原按 分组@键 持有分布式锁，直到 releaseXMutex 释放。
 * 返回的错误信息是含一个 %s 的格式串，调用方填入组织或账簿名称；返回 null 表示已加锁。
 */
public class CalcMutexHelper {

    /** 与成本还原互斥的计算 */
    private static final String[] REDUCT_EXCLUDE_GROUPS = { "diffcalc", "pdend", "finish" };

    /**
     * Holds the locks this JVM owns, keyed by full lock key; an entry is removed only by
     * releaseXMutex.
     */
    private static final Map<String, DLock> X_LOCKS = new ConcurrentHashMap<>(16);

    public static String checkMutexAndLock(String groupKey, boolean enableMulFactory, Long costAccountId, Set<Long> manuOrgIds) {
        return SimpleMutexHelper.checkMutexAndLock(groupKey, enableMulFactory, costAccountId, manuOrgIds);
    }

    public static void releaseMuteFromSet(String groupKey, boolean enableMulFactory, Long costAccountId, Set<Long> manuOrgIds) {
        SimpleMutexHelper.releaseMuteFromSet(groupKey, enableMulFactory, costAccountId, manuOrgIds);
    }

    public static String checkAndRequireXMutex(String groupKey, String costAccountId) {
        return requireXMutex(groupKey, costAccountId);
    }

    /**
     * key 为调用方给出的锁键（如成本账簿与生产组织拼接串的哈希）；
     * flag 为 true 时，同一键已被持有也视为加锁成功（可重入）
     */
    public static String checkAndRequireXMutex(String groupKey, long key, boolean flag) {
        // There is no hold count: a reentrant success takes nothing new, so a single releaseXMutex
        // frees the key for every holder.
        if (flag && X_LOCKS.containsKey(getLockKey(groupKey, String.valueOf(key)))) {
            return null;
        }
        return requireXMutex(groupKey, String.valueOf(key));
    }

    /**
     * 成本账簿上没有正在执行的差异分摊、期末计算、完工结算时，对整个成本账簿加锁
     */
    public static String checkAndRequireXMutexNoPrdOrg(String groupKey, long costAccountId) {
        for (String excludeGroup : REDUCT_EXCLUDE_GROUPS) {
            // Each conflicting group is tested three ways: a lock this node holds, the distributed
            // lock, and the SimpleMutexHelper book lock.
            if (X_LOCKS.containsKey(getLockKey(excludeGroup, String.valueOf(costAccountId)))) {
                return getLockErrorMsg();
            }
            String excludeLockKey = getLockKey(excludeGroup, String.valueOf(costAccountId));
            DLock probe = DLock.create(excludeLockKey, "sca calc mutex " + excludeLockKey);
            boolean free = probe.tryLock();
            // The probe is closed right after tryLock, and only its result is used.
            probe.close();
            if (!free) {
                return getLockErrorMsg();
            }
            String lockErr = SimpleMutexHelper.checkMutexAndLock(excludeGroup, false, costAccountId, null);
            if (lockErr != null && !lockErr.isEmpty()) {
                return lockErr;
            }
            // The book lock was taken only as a test and is released at once, before the next
            // group is checked.
            SimpleMutexHelper.releaseMuteFromSet(excludeGroup, false, costAccountId, null);
        }
        return requireXMutex(groupKey, String.valueOf(costAccountId));
    }

    public static void releaseXMutex(String groupKey, long key) {
        DLock lock = X_LOCKS.remove(getLockKey(groupKey, String.valueOf(key)));
        if (lock != null) {
            lock.close();
        }
    }

    /**
     * 成本账簿当前生效的成本类型id；没有时为空串
     */
    public static String getCostTypeIdBy(Object costAccountId) {
        Date now = new Date();
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and(new QFilter("bizstatus", "=", "1"));
        filter.and(new QFilter("effectdate", "<=", now));
        filter.and(new QFilter("invaliddate", ">=", now));
        DynamicObject costTypeOrg = QueryServiceHelper.queryOne("cal_bd_costtypeorg", "costtype.id costtypeid",
                new QFilter[] { filter });
        // An empty string, not null, signals no current cost type; MatCostHelper checks it with
        // isEmpty to fall back to main data.
        return costTypeOrg == null ? "" : costTypeOrg.getString("costtypeid");
    }

    private static synchronized String requireXMutex(String groupKey, String key) {
        String lockKey = getLockKey(groupKey, key);
        // synchronized makes this check and the later put atomic within the JVM, and tryLock then
        // checks the distributed lock.
        if (X_LOCKS.containsKey(lockKey)) {
            return getLockErrorMsg();
        }
        DLock lock = DLock.create(lockKey, "sca calc mutex " + lockKey);
        if (!lock.tryLock()) {
            lock.close();
            return getLockErrorMsg();
        }
        X_LOCKS.put(lockKey, lock);
        return null;
    }

    private static String getLockKey(String groupKey, String key) {
        // Example: group diffcalc and key 1001 give sca/calcmutex/diffcalc@1001; every lock, probe
        // and release builds its key here so the keys match.
        return "sca/calcmutex/" + groupKey + "@" + key;
    }

    private static String getLockErrorMsg() {
        return ResManager.loadKDString("【%s】正在进行成本计算，请稍后再试。", "CalcMutexHelper_0", "macc-sca-algox");
    }
}
