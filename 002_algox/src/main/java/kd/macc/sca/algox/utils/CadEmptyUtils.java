/*
 * Delegates empty checks to the cost base application's utility of the same name.
 */
package kd.macc.sca.algox.utils;

/**
 * 判空：与成本基础应用的 CadEmptyUtils 规则相同（null、空白字符串、数值 0、空集合/Map、空数组为空）
 */
public class CadEmptyUtils {

    public static boolean isEmpty(Object value) {
        return kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(value);
    }
}
