// Stand-in for the platform's kd.bos.dataentity.entity.DynamicObject: a data object over a type, read and written by property name (dotted paths walk references).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.stub.Values;

public class DynamicObject extends kd.bos.dataentity.entity.DataEntityBase {
    private DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Object> refIds = new HashMap<>();
    private DataEntityState state = new DataEntityState();
    private DynamicObject parent;

    public DynamicObject() { }

    public DynamicObject(kd.bos.entity.MainEntityType type) {
        this((DynamicObjectType) type);
    }

    // Stand-in internal: an object of any type (entity, entry row, query row), with the type's defaults.
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof BasedataProp || p instanceof EntryProp || p instanceof MulBasedataProp) {
                    continue;
                }
                DynamicProperty dp = (DynamicProperty) p;
                Object def = dp.getDefaultValue();
                if (def == null && dp.isPrimaryKey()) {
                    def = 0L;
                }
                values.put(dp.getName(), def != null ? Values.convert(def, dp.getFieldType()) : Values.defaultOf(dp.getFieldType()));
            }
        }
    }

    // Stand-in internal: the object holding this entry row.
    public DynamicObject getParent() {
        return parent;
    }

    // Stand-in internal.
    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    private DynamicProperty prop(String name) {
        return type == null ? null : (DynamicProperty) type.getProperty(name);
    }

    public boolean containsProperty(String name) {
        if (type == null) {
            return values.containsKey(name);
        }
        return prop(name) != null;
    }

    public Object get(Object key) {
        if (key instanceof Integer) {
            if (type == null) {
                throw new IllegalArgumentException("Object without a type has no property index " + key);
            }
            return valueOf((DynamicProperty) type.getProperties().get(((Integer) key).intValue()));
        }
        return getValue(String.valueOf(key));
    }

    private Object getValue(String name) {
        DynamicProperty p = prop(name);
        if (p != null) {
            return valueOf(p);
        }
        if (type == null && values.containsKey(name)) {
            return values.get(name);
        }
        if (name.endsWith("_id")) {
            DynamicProperty bp = prop(name.substring(0, name.length() - 3));
            if (bp instanceof BasedataProp) {
                return refId(bp.getName());
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String first = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            DynamicProperty fp = prop(first);
            if (fp instanceof BasedataProp && "id".equals(rest)) {
                return refId(first);
            }
            Object v = type == null ? values.get(first) : fp == null ? noProperty(first) : valueOf(fp);
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).get(rest);
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection c = (DynamicObjectCollection) v;
                return c.isEmpty() ? null : c.get(0).get(rest);
            }
            return null;
        }
        if (type == null) {
            return null;
        }
        return noProperty(name);
    }

    private Object noProperty(String name) {
        throw new IllegalArgumentException("Property '" + name + "' does not exist on " + (type == null ? "object" : "entity " + type.getName()));
    }

    private Object refId(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        Object id = refIds.get(name);
        return id == null ? 0L : id;
    }

    private Object valueOf(DynamicProperty p) {
        String name = p.getName();
        if (p instanceof BasedataProp) {
            Object v = values.get(name);
            if (v == null) {
                Object id = refIds.get(name);
                if (!Values.isEmptyId(id)) {
                    v = kd.bos.stub.Store.loadRef(((BasedataProp) p).getBaseEntityId(), id);
                    if (v != null) {
                        values.put(name, v);
                    }
                }
            }
            return v;
        }
        if (p instanceof EntryProp || p instanceof MulBasedataProp) {
            Object v = values.get(name);
            if (v == null) {
                DynamicObjectType it = p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType()
                        : ((MulBasedataProp) p).getItemType();
                v = new DynamicObjectCollection(it, this);
                values.put(name, v);
            }
            return v;
        }
        return values.get(name);
    }

    public java.math.BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name), BigDecimal.ZERO);
    }

    public Boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public kd.bos.dataentity.entity.DataEntityState getDataEntityState() {
        return state;
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDataEntityType() {
        return type;
    }

    public java.util.Date getDate(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Date ? (Date) v : Values.toDate(v);
    }

    public kd.bos.dataentity.entity.DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        DynamicProperty p = prop(name);
        if (p instanceof kd.bos.stub.QueryRefProp) {
            return Values.isEmptyId(v) ? null : kd.bos.stub.Store.loadRef(((kd.bos.stub.QueryRefProp) p).getRefEntity(), v);
        }
        throw new ClassCastException("Property '" + name + "' holds " + v.getClass().getName() + ", not a DynamicObject");
    }

    public kd.bos.dataentity.entity.DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicObjectCollection c = new DynamicObjectCollection();
            if (type == null) {
                values.put(name, c);
            }
            return c;
        }
        return (DynamicObjectCollection) v;
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name)).longValue();
    }

    public kd.bos.dataentity.entity.LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public Object getPkValue() {
        DynamicProperty pk = type == null ? null : type.getPrimaryKey();
        if (pk == null) {
            return values.get("id");
        }
        return values.get(pk.getName());
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public void set(String name, Object value) {
        DynamicProperty p = prop(name);
        if (p == null) {
            if (type == null) {
                values.put(name, value);
                return;
            }
            if (name.endsWith("_id")) {
                DynamicProperty bp = prop(name.substring(0, name.length() - 3));
                if (bp instanceof BasedataProp) {
                    setRef(bp.getName(), value);
                    return;
                }
            }
            noProperty(name);
            return;
        }
        if (p instanceof BasedataProp) {
            setRef(name, value);
        } else if (p instanceof EntryProp || p instanceof MulBasedataProp) {
            DynamicObjectCollection c = (DynamicObjectCollection) valueOf(p);
            if (value != c) {
                c.clear();
                if (value instanceof java.util.Collection) {
                    for (Object o : (java.util.Collection<?>) value) {
                        if (o instanceof DynamicObject) {
                            c.add((DynamicObject) o);
                        } else if (p instanceof MulBasedataProp && o != null) {
                            c.addNew().set("fbasedataid", o);
                        }
                    }
                }
            }
        } else {
            values.put(name, Values.convert(value, p.getFieldType()));
        }
    }

    private void setRef(String name, Object value) {
        if (value instanceof DynamicObject) {
            values.put(name, value);
            refIds.remove(name);
        } else {
            values.remove(name);
            if (value == null) {
                refIds.remove(name);
            } else {
                refIds.put(name, Values.normalizeId(value));
            }
        }
    }

    @Override
    public String toString() {
        return (type == null ? "DynamicObject" : type.getName()) + values;
    }
}
