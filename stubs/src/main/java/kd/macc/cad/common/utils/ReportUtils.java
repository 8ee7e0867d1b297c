// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.utils.ReportUtils (report row display helpers).
package kd.macc.cad.common.utils;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ReportUtils {

    /**
     * "Merge same values": on each row, fieldKeys[i] is cleared when compareKeys[0..i] all repeat the values of
     * the previous row.
     */
    public static void clearFileNameValue(String[] fieldKeys, DynamicObjectCollection rows, String[] compareKeys) {
        Object[] previous = null;
        for (DynamicObject row : rows) {
            Object[] current = new Object[compareKeys.length];
            for (int i = 0; i < compareKeys.length; i++) {
                current[i] = row.get(compareKeys[i]);
            }
            if (previous != null) {
                for (int i = 0; i < fieldKeys.length && i < compareKeys.length; i++) {
                    if (!Objects.equals(previous[i], current[i])) {
                        break;
                    }
                    row.set(fieldKeys[i], null);
                }
            }
            previous = current;
        }
    }
}
