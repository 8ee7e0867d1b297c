// Stand-in for the platform class kd.bos.entity.report.FilterInfo: the filter values of a report query, one item a key, with typed getters.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    public FilterInfo() { }

    public void addFilterItem(String p0, Object p1) {
        addFilterItem(p0, p1, "=");
    }

    /** Adds the item, or replaces the value of the item with that key. */
    public void addFilterItem(String p0, Object p1, String p2) {
        FilterItemInfo old = getFilterItem(p0);
        if (old != null) {
            filterItems.set(filterItems.indexOf(old), new FilterItemInfo(p0, p1, p2));
        } else {
            filterItems.add(new FilterItemInfo(p0, p1, p2));
        }
    }

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    /** The item of that key, or null when the query has none. */
    public FilterItemInfo getFilterItem(String p0) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(p0)) {
                return item;
            }
        }
        return null;
    }

    private Object value(String key) {
        FilterItemInfo item = getFilterItem(key);
        return item == null ? null : item.getValue();
    }

    public Boolean getBoolean(String p0) {
        Object v = value(p0);
        return v instanceof Boolean ? (Boolean) v : Boolean.valueOf(v != null && Boolean.parseBoolean(v.toString()));
    }

    public DynamicObject getDynamicObject(String p0) {
        return (DynamicObject) value(p0);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String p0) {
        return (DynamicObjectCollection) value(p0);
    }

    public int getInt(String p0) {
        return (int) getLong(p0);
    }

    /** The value as a number: a base-data value gives its id, an empty value 0. */
    public long getLong(String p0) {
        Object v = value(p0);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public String getString(String p0) {
        Object v = value(p0);
        return v == null ? null : v.toString();
    }
}
