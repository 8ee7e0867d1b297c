// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.EntityPropertyHelper (field keys of an entity's head, entry and sub-entry).
package kd.macc.cad.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

public class EntityPropertyHelper {

    /** Field keys of the head (entries left out). */
    public static Set<String> getPropertys(String entityNumber) {
        return fieldKeys(EntityMetadataCache.getDataEntityType(entityNumber), "");
    }

    /** Field keys of the entry, as entryKey.field. */
    public static Set<String> getEntryPropertys(String entityNumber, String entryKey, String subEntryKey) {
        DynamicObjectType entryType = itemType(EntityMetadataCache.getDataEntityType(entityNumber), entryKey);
        return entryType == null ? new LinkedHashSet<>() : fieldKeys(entryType, entryKey + ".");
    }

    /** Field keys of the sub-entry under the entry, as entryKey.subEntryKey.field. */
    public static Set<String> getSonEntryPropertys(String entityNumber, String entryKey, String subEntryKey) {
        DynamicObjectType entryType = itemType(EntityMetadataCache.getDataEntityType(entityNumber), entryKey);
        DynamicObjectType subEntryType = entryType == null ? null : itemType(entryType, subEntryKey);
        return subEntryType == null ? new LinkedHashSet<>() : fieldKeys(subEntryType, entryKey + "." + subEntryKey + ".");
    }

    private static DynamicObjectType itemType(DynamicObjectType type, String entryKey) {
        Object property = type.getProperty(entryKey);
        return property instanceof EntryProp ? ((EntryProp) property).getDynamicCollectionItemPropertyType() : null;
    }

    private static Set<String> fieldKeys(DynamicObjectType type, String prefix) {
        Set<String> keys = new LinkedHashSet<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof EntryProp)) {
                keys.add(prefix + property.getName());
            }
        }
        return keys;
    }
}
