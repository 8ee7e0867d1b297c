// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.OrgHelper (accounting orgs, manufacturing orgs and cost centers).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgHelper {
    /** Permission item "query" (查询). */
    private static final String PERM_QUERY = "47150e89000000ac";

    /** True when an enabled cost account of the accounting org is kept per manufacturing org. */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        if (orgId == null || orgId == 0L) {
            return false;
        }
        QFilter[] filters = new QFilter[]{new QFilter("calorg", "=", orgId), new QFilter("enable", "=", "1")};
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "dividebasis", filters)) {
            if (CostAccountHelper.isManuOrgBasis(account.getString("dividebasis"))) {
                return true;
            }
        }
        return false;
    }

    /** The orgs among the given ones that run multi-factory costing. */
    public static List<Long> getOrgEnableMultiFactory(Collection<Long> orgIds) {
        List<Long> result = new ArrayList<>();
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                if (isOrgEnableMultiFactory(orgId)) {
                    result.add(orgId);
                }
            }
        }
        return result;
    }

    /** Manufacturing orgs of the accounting org the user may use for the entity. */
    public static List<Long> getProOrgsByOrgEntity(Long orgId, String entityNumber, String appNum) {
        return ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, entityNumber, appNum);
    }

    /** Cost centers of the accounting org that have cost objects of the manufacturing orgs. */
    public static Set<Long> getCenterIdsByManuOrgIds(Long orgId, List<Long> manuOrgIds, String appId) {
        Set<Long> costCenterIds = new LinkedHashSet<>();
        if (manuOrgIds == null || manuOrgIds.isEmpty()) {
            return costCenterIds;
        }
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId), new QFilter("manuorg", "in", manuOrgIds)};
        for (DynamicObject row : QueryServiceHelper.query("cad_costobject", "costcenter", filters)) {
            Long costCenterId = row.getLong("costcenter");
            if (costCenterId != null && costCenterId != 0L) {
                costCenterIds.add(costCenterId);
            }
        }
        return costCenterIds;
    }

    /**
     * The given cost centers of the accounting org that are mapped to a manufacturing org: the cost objects of the org
     * kept in the cost center name one (the same cost center to manufacturing org relation getCenterIdsByManuOrgIds reads).
     */
    public static Set<Long> getCenterManuOrgByIds(Long orgId, Set<Long> costCenterIds, String appNum) {
        Set<Long> mapped = new LinkedHashSet<>();
        if (costCenterIds == null || costCenterIds.isEmpty()) {
            return mapped;
        }
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId), new QFilter("costcenter", "in", costCenterIds),
            new QFilter("manuorg", "!=", 0L)};
        for (DynamicObject row : QueryServiceHelper.query("cad_costobject", "costcenter", filters)) {
            mapped.add(row.getLong("costcenter"));
        }
        return mapped;
    }

    /** Enabled cost centers of the accounting org. */
    public static List<Long> getCostCentersByOrg(Long orgId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_costcenter", "id", costCenterFilters(orgId))) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** Permitted accounting orgs as combo items, the current org first. */
    public static List<ComboItem> getAccountOrg(String entityNumber, String appId) {
        return toOrgItems(getHasPermAccountOrgIds(entityNumber, appId));
    }

    public static List<ComboItem> getOrgComboItems(String entityNumber, String appId) {
        return getOrgComboItems(entityNumber, PERM_QUERY, appId);
    }

    /** Accounting orgs on which the user holds the permission item, as combo items, the current org first. */
    public static List<ComboItem> getOrgComboItems(String entityNumber, String permItemId, String appId) {
        return toOrgItems(getHasPermAccountOrgIdsByPermItem(entityNumber, appId, permItemId));
    }

    /** Accounting orgs the current user works with for the entity. */
    public static List<Long> getCurrAccountOrg(String entityNumber, String appId) {
        return getHasPermAccountOrgIds(entityNumber, appId);
    }

    /** Accounting orgs on which the user may query the entity. */
    public static List<Long> getHasPermAccountOrgIds(String entityNumber, String appId) {
        return getHasPermAccountOrgIdsByPermItem(entityNumber, appId, PERM_QUERY);
    }

    /** Accounting orgs on which the user holds the permission item of the entity. */
    public static List<Long> getHasPermAccountOrgIdsByPermItem(String entityNumber, String appId, String permItemId) {
        List<Long> permOrgIds = PermissionHelper.getUserPermOrgs(RequestContext.get().getCurrUserId(), entityNumber, permItemId, appId);
        List<Long> orgIds = permOrgIds == null ? OrgUnitServiceHelper.getAllOrg("10") : OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
        return orgIds == null ? new ArrayList<>() : orgIds;
    }

    /** Main cost account (enabled, standard costing) of the accounting org; 0 when there is none or several. */
    public static Long getCostAccountByAccoutOrg(long orgId) {
        QFilter[] filters = new QFilter[]{new QFilter("calorg", "=", orgId), new QFilter("enablestandardcost", "=", Boolean.TRUE),
                new QFilter("enable", "=", "1")};
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_bd_costaccount", "id", filters);
        return rows.size() == 1 ? rows.get(0).getLong("id") : Long.valueOf(0L);
    }

    /** Default cost account of the org for the app; 0 when there is none. */
    public static Long getCostAccountByOrg(long orgId, String appNum) {
        Long costAccountId = StartCostHelper.getCostAccountByAccoutOrg(orgId, appNum);
        return costAccountId == null ? Long.valueOf(0L) : costAccountId;
    }

    /** Enabled cost centers of the accounting org as combo items; null when there is none. */
    public static List<ComboItem> getCostCenterByAccoutOrg(String accountOrgId) {
        Long orgId = accountOrgId == null || accountOrgId.trim().isEmpty() ? null : Long.valueOf(accountOrgId.trim());
        QFilter[] filters = orgId == null
                ? new QFilter[]{new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")}
                : costCenterFilters(orgId);
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_costcenter", "id,name", filters);
        if (rows.isEmpty()) {
            return null;
        }
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject row : rows) {
            items.add(new ComboItem(new LocaleString(row.getString("name")), row.getString("id")));
        }
        return items;
    }

    /** Ids of the materials the accounting orgs may use (base-data sharing). */
    public static Set<Long> getMaterialByCalOrgId(Set<Long> accountOrgIds) {
        Set<Long> materialIds = new LinkedHashSet<>();
        if (accountOrgIds == null || accountOrgIds.isEmpty()) {
            return materialIds;
        }
        QFilter shared = BaseDataServiceHelper.getBaseDataFilter("bd_material", new ArrayList<>(accountOrgIds), true);
        for (DynamicObject row : QueryServiceHelper.query("bd_material", "id", new QFilter[]{shared})) {
            materialIds.add(row.getLong("id"));
        }
        return materialIds;
    }

    private static QFilter[] costCenterFilters(Long orgId) {
        return new QFilter[]{new QFilter("accountorg", "=", orgId), new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")};
    }

    private static List<ComboItem> toOrgItems(List<Long> orgIds) {
        List<ComboItem> items = new ArrayList<>();
        if (orgIds.isEmpty()) {
            return items;
        }
        String currentOrgId = String.valueOf(RequestContext.get().getOrgId());
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{new QFilter("id", "in", orgIds)})) {
            ComboItem item = new ComboItem(new LocaleString(org.getString("name")), org.getString("id"));
            if (currentOrgId.equals(org.getString("id"))) {
                items.add(0, item);
            } else {
                items.add(item);
            }
        }
        return items;
    }
}
