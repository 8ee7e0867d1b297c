// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.utils.EntityUtil (copying of data objects).
package kd.macc.cad.common.utils;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntityUtil {

    public static void copyPropertiesWithOutId(DynamicObject target, DynamicObject source) {
        copyPropertiesWithOutId(target, source, Collections.emptySet());
    }

    /** Copies every property value, entries included, from source to target, except the primary key and ignoreKeys. */
    public static void copyPropertiesWithOutId(DynamicObject target, DynamicObject source, Set<String> ignoreKeys) {
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            if ("id".equals(name) || (ignoreKeys != null && ignoreKeys.contains(name))) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                targetRows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copyPropertiesWithOutId(targetRows.addNew(), row, ignoreKeys);
                }
            } else {
                target.set(name, value);
            }
        }
    }
}
