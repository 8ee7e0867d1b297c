// Stand-in for the platform class kd.bos.servicehelper.coderule.CodeRuleServiceHelper (skeleton; members as the code uses them).
package kd.bos.servicehelper.coderule;

public class CodeRuleServiceHelper {
    public static String[] getBatchNumber(String p0, kd.bos.dataentity.entity.DynamicObject p1, String p2, int p3) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public static kd.bos.coderule.api.CodeRuleInfo getCodeRule(String p0, kd.bos.dataentity.entity.DynamicObject p1, Object p2) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public static String getNumber(kd.bos.coderule.api.CodeRuleInfo p0, kd.bos.dataentity.entity.DynamicObject p1) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public static String getNumber(String p0, kd.bos.dataentity.entity.DynamicObject p1, String p2) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
