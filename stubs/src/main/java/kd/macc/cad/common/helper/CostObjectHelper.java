// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.CostObjectHelper (cost objects and their rules).
package kd.macc.cad.common.helper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostObjectHelper {

    /** Audited cost-object rules of the org that apply to the cost centers (or to the whole org), by rule id; empty when none. */
    public static Map<String, DynamicObject> getCostObjectRulesMap(Long orgId, List<Long> costCenterIds) {
        Map<String, DynamicObject> rules = new LinkedHashMap<>();
        QFilter costCenterFilter = new QFilter("costcenter", "=", 0L);
        if (costCenterIds != null && !costCenterIds.isEmpty()) {
            costCenterFilter.or(new QFilter("costcenter", "in", costCenterIds));
        }
        QFilter[] filters = new QFilter[]{new QFilter("accountorg", "=", orgId), new QFilter("status", "=", "C"), costCenterFilter};
        for (DynamicObject rule : QueryServiceHelper.query("cad_costobjectrule", "id,accountorg,costcenter,biztype,sotype", filters)) {
            rules.put(rule.getString("id"), rule);
        }
        return rules;
    }

    /** Calculation dimensions (caldimension) of the given cost-object rules; rules without one are left out. */
    public static Set<Long> getCalDimensionIds(Long orgId, List<Long> costCenterIds, Map<String, DynamicObject> rules) {
        Set<Long> ids = new LinkedHashSet<>();
        if (rules == null || rules.isEmpty()) {
            return ids;
        }
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", new java.util.ArrayList<>(rules.keySet()).stream().map(Long::valueOf).toArray()),
                new QFilter("accountorg", "=", orgId)};
        for (DynamicObject rule : QueryServiceHelper.query("cad_costobjectrule", "caldimension", filters)) {
            if (rule.getLong("caldimension") != 0L) {
                ids.add(rule.getLong("caldimension"));
            }
        }
        return ids;
    }

    /** Cost objects already settled in the cost account. */
    public static Set<Long> getSettlCostObject(long costAccountId) {
        Set<Long> ids = new LinkedHashSet<>();
        QFilter[] filters = new QFilter[]{new QFilter("costaccount", "=", costAccountId), new QFilter("bizstatus", "=", "B")};
        for (DynamicObject row : QueryServiceHelper.query("cad_costobjectaccount", "costobject", filters)) {
            ids.add(row.getLong("costobject"));
        }
        return ids;
    }

    /** The material (bd_material) with its number, version and auxiliary-property flags. */
    public static DynamicObject getMaterialById(long materialId) {
        return BusinessDataServiceHelper.loadSingle(materialId, "bd_material",
                "id,number,name,baseunit,isenablematerialversion,isuseauxpty,auxptyentry.auxpty,auxptyentry.isaffectprice");
    }
}
