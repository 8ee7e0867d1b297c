// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.utils.CadUtils (list filter helpers).
package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CadUtils {

    /**
     * Cost centers selected in the common filter fieldName of the search click, kept when they belong to the
     * accounting org; an empty list when none is selected.
     */
    public static List<Long> getMultiCostCentersByFilterName(FilterContainerSearchClickArgs e, String fieldName, long orgId) {
        List<Long> result = new ArrayList<>();
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFilter = filterValues == null ? null : filterValues.get("customfilter");
        if (customFilter == null) {
            return result;
        }
        Set<Long> selected = new LinkedHashSet<>();
        for (Map<String, List<Object>> filter : customFilter) {
            List<Object> names = filter.get("FieldName");
            List<Object> values = filter.get("Value");
            if (names == null || names.isEmpty() || values == null || !fieldName.equals(String.valueOf(names.get(0)))) {
                continue;
            }
            for (Object value : values) {
                if (value != null && !String.valueOf(value).trim().isEmpty()) {
                    selected.add(Long.valueOf(String.valueOf(value).trim()));
                }
            }
        }
        if (selected.isEmpty()) {
            return result;
        }
        QFilter idFilter = new QFilter("id", "in", selected);
        QFilter orgFilter = new QFilter("accountorg", "=", orgId);
        for (DynamicObject row : QueryServiceHelper.query("bos_costcenter", "id", new QFilter[]{idFilter, orgFilter})) {
            result.add(row.getLong("id"));
        }
        return result;
    }
}
