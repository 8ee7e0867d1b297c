// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.ClickEventHelper (list filter-panel helpers).
package kd.macc.cad.common.helper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.FilterContainerSearchClickArgs;

public class ClickEventHelper {

    /** Removes the entries for fieldName from the "customfilter" values of the search click. */
    public static void deleteCustomFilter(FilterContainerSearchClickArgs e, String fieldName) {
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFilter = filterValues == null ? null : filterValues.get("customfilter");
        if (customFilter == null) {
            return;
        }
        Iterator<Map<String, List<Object>>> iterator = customFilter.iterator();
        while (iterator.hasNext()) {
            List<Object> names = iterator.next().get("FieldName");
            if (names != null && !names.isEmpty() && fieldName.equals(String.valueOf(names.get(0)))) {
                iterator.remove();
            }
        }
    }

    /**
     * Currently selected values of a common filter column, read from its state (field selectValue, or the default
     * values it was given); null when nothing is selected.
     */
    public static Object getSelectValue(Class<?> columnClass, Object column) {
        for (String name : new String[]{"selectValue", "defaultValues", "defaultValue"}) {
            Object value = readField(columnClass, column, name);
            if (value == null) {
                continue;
            }
            List<Object> values = new ArrayList<>();
            if (value instanceof Collection) {
                values.addAll((Collection<?>) value);
            } else if (value instanceof Object[]) {
                for (Object item : (Object[]) value) {
                    values.add(item);
                }
            } else if (!String.valueOf(value).isEmpty()) {
                values.add(value);
            }
            if (!values.isEmpty()) {
                return values;
            }
        }
        return null;
    }

    private static Object readField(Class<?> type, Object target, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            } catch (IllegalAccessException ex) {
                return null;
            }
        }
        return null;
    }
}
