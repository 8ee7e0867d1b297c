// Stand-in for the platform's kd.bos.servicehelper.coderule.CodeRuleServiceHelper: numbers are the entity's prefix (entity id without its app part, upper case) and a running counter per entity, kept in process.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    // Stand-in internal: a new (empty) database numbers its records from 1 again.
    public static void reset() {
        COUNTERS.clear();
    }

    /** {@code count} numbers in a row for the entity. The org argument does not change the rule. */
    public static String[] getBatchNumber(String entityId, DynamicObject data, String orgId, int count) {
        CodeRuleInfo rule = getCodeRule(entityId, data, orgId);
        String[] numbers = new String[Math.max(0, count)];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = getNumber(rule, data);
        }
        return numbers;
    }

    public static CodeRuleInfo getCodeRule(String entityId, DynamicObject data, Object orgId) {
        if (entityId == null || entityId.isEmpty()) {
            return null;
        }
        int cut = entityId.indexOf('_');
        String prefix = (cut >= 0 && cut < entityId.length() - 1 ? entityId.substring(cut + 1) : entityId).toUpperCase();
        return new CodeRuleInfo(entityId, prefix);
    }

    /** The next number of the rule's entity: prefix + six-digit counter (e.g. EQUIVALENT000001). */
    public static String getNumber(CodeRuleInfo rule, DynamicObject data) {
        if (rule == null || rule.getEntityId() == null) {
            return null;
        }
        long next = COUNTERS.computeIfAbsent(rule.getEntityId(), k -> new AtomicLong()).incrementAndGet();
        return rule.getPrefix() + String.format("%06d", next);
    }

    public static String getNumber(String entityId, DynamicObject data, String orgId) {
        return getNumber(getCodeRule(entityId, data, orgId), data);
    }
}
