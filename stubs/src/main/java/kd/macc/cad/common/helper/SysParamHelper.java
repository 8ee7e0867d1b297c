// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.SysParamHelper (cost parameters, cad_sysparam).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SysParamHelper {
    private static final String SYS_PARAM = "cad_sysparam";
    private static final String MANUAL = "MANUALENTER";

    /** Whether the org's cost parameters (field enableeffect) enable effective-date control of allocation standards. */
    public static boolean getEnableEffectByOrg(Long orgId, String appNum, String entityNumber) {
        QFilter[] filters = new QFilter[]{new QFilter("accountorg", "=", orgId), new QFilter("appnum", "=", appNum)};
        for (DynamicObject row : QueryServiceHelper.query(SYS_PARAM, "enableeffect", filters)) {
            if (Boolean.TRUE.equals(row.getBoolean("enableeffect"))) {
                return true;
            }
        }
        return false;
    }

    /** Cost centers of the org whose parameter paramKey is addWay; a row without cost center stands for all cost centers of the org. */
    public static List<Object> getSysParamCostCenter(String orgId, String paramKey, String addWay, String appNum) {
        Long org = Long.valueOf(orgId);
        QFilter[] filters = new QFilter[]{new QFilter("accountorg", "=", org), new QFilter(paramKey, "=", addWay),
                new QFilter("appnum", "=", appNum)};
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(SYS_PARAM, "costcenter", filters)) {
            Long costCenterId = row.getLong("costcenter");
            if (costCenterId == null || costCenterId == 0L) {
                ids.addAll(OrgHelper.getCostCentersByOrg(org));
            } else {
                ids.add(costCenterId);
            }
        }
        return new ArrayList<>(ids);
    }

    /** Add way of the parameter for the cost center, falling back to the org-level setting; null when not set. */
    public static String getScaSysParamAddType(String orgId, String costCenterId, String paramKey, String appNum) {
        Long org = Long.valueOf(orgId);
        if (costCenterId != null && !costCenterId.trim().isEmpty()) {
            DynamicObject row = QueryServiceHelper.queryOne(SYS_PARAM, paramKey, new QFilter[]{new QFilter("accountorg", "=", org),
                    new QFilter("costcenter", "=", Long.valueOf(costCenterId.trim())), new QFilter("appnum", "=", appNum)});
            if (row != null && row.getString(paramKey) != null && !row.getString(paramKey).isEmpty()) {
                return row.getString(paramKey);
            }
        }
        DynamicObject row = QueryServiceHelper.queryOne(SYS_PARAM, paramKey, new QFilter[]{new QFilter("accountorg", "=", org),
                new QFilter("costcenter", "=", 0L), new QFilter("appnum", "=", appNum)});
        return row == null ? null : row.getString(paramKey);
    }

    /** Cost centers of the org whose add way of paramKey is manual entry (not set counts as manual). */
    public static QFilter getManualSysParamCostCenterQF(long orgId, String paramKey, String appNum) {
        QFilter[] filters = new QFilter[]{new QFilter("accountorg", "=", orgId), new QFilter("appnum", "=", appNum)};
        Set<Object> notManual = new LinkedHashSet<>();
        Set<Object> manual = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(SYS_PARAM, "costcenter," + paramKey, filters)) {
            String addWay = row.getString(paramKey);
            Long costCenterId = row.getLong("costcenter");
            if (addWay == null || addWay.isEmpty() || MANUAL.equals(addWay)) {
                if (costCenterId != null && costCenterId != 0L) {
                    manual.add(costCenterId);
                }
            } else if (costCenterId == null || costCenterId == 0L) {
                notManual.addAll(OrgHelper.getCostCentersByOrg(orgId));
            } else {
                notManual.add(costCenterId);
            }
        }
        notManual.removeAll(manual);
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and(new QFilter("id", "not in", notManual));
        return filter;
    }
}
