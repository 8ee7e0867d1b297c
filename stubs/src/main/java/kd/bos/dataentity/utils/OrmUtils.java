// Stand-in for the platform's kd.bos.dataentity.utils.OrmUtils: object cloning and types of annotated bean classes.
package kd.bos.dataentity.utils;

import java.lang.reflect.Method;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class OrmUtils {
    /** A deep copy; with clearPrimaryKey the copy is a new record (no ids). */
    public static Object clone(kd.bos.dataentity.entity.DynamicObject obj, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type,
            boolean onlyDbProperty, boolean clearPrimaryKey) {
        // This stub ignores onlyDbProperty and hands the copy to kd.bos.stub.Objects.copy, whereas
        // the platform's clone uses that flag to copy only the properties stored in the database.
        return kd.bos.stub.Objects.copy(obj, type, clearPrimaryKey);
    }

    /** A type with one property per getter annotated with SimplePropertyAttribute (named after the getter without get/is). */
    public static kd.bos.dataentity.metadata.IDataEntityType getDataEntityType(Class cls) {
        DataEntityTypeAttribute ta = (DataEntityTypeAttribute) cls.getAnnotation(DataEntityTypeAttribute.class);
        DynamicObjectType t = new DynamicObjectType(cls.getSimpleName());
        if (ta != null && !ta.tableName().isEmpty()) {
            t.setTableName(ta.tableName());
        }
        for (Method m : cls.getMethods()) {
            SimplePropertyAttribute pa = m.getAnnotation(SimplePropertyAttribute.class);
            if (pa == null) {
                continue;
            }
            String name = m.getName();
            name = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : name;
            DynamicProperty p = new DynamicProperty(name, pa.alias(), fieldTypeOf(pa.dbType()));
            p.setPrimaryKey(pa.isPrimaryKey());
            t.addProperty(p);
        }
        t.getProperties().sort(java.util.Comparator.comparing(kd.bos.dataentity.metadata.IDataEntityProperty::getName));
        return t;
    }

    private static String fieldTypeOf(int sqlType) {
        switch (sqlType) {
            case java.sql.Types.BIGINT:
                return "long";
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
                return "int";
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
                return "decimal";
            case java.sql.Types.DATE:
            case java.sql.Types.TIMESTAMP:
                return "date";
            default:
                return "text";
        }
    }
}
