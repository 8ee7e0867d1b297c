// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.ImportServiceHelper (permitted orgs and cost centers for imports).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ImportServiceHelper {
    /** Permission item "query" (查询). */
    private static final String PERM_QUERY = "47150e89000000ac";
    /** Permission item whose data rules restrict the cost centers of an import. */
    private static final String PERM_IMPORT = "4730fc9f000003ae";
    private static final String COLL_CONFIG = "The cost-accounting-base application (kd.macc.cad.*): a working replacement in stubs";

    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityNumber) {
        return getUserHasPermProOrgsByAccOrg(accOrgId, entityNumber, PermissionHelper.appOfEntity(entityNumber));
    }

    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityNumber, String appNum) {
        return getUserHasPermProOrgsByAccOrg(accOrgId, entityNumber, PERM_QUERY, appNum);
    }

    /** Manufacturing orgs under the accounting org on which the current user holds the permission item of the entity. */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityNumber, String permItemId, String appNum) {
        List<Long> manuOrgIds = new ArrayList<>();
        if (accOrgId == null || accOrgId == 0L) {
            return manuOrgIds;
        }
        List<Long> toOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", accOrgId, true);
        if (toOrgs == null || toOrgs.isEmpty()) {
            return manuOrgIds;
        }
        manuOrgIds.addAll(toOrgs);
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appNum, entityNumber, permItemId);
        if (!result.hasAllOrgPerm()) {
            List<Long> permOrgIds = result.getHasPermOrgs();
            manuOrgIds.retainAll(permOrgIds == null ? new ArrayList<>() : permOrgIds);
        }
        return manuOrgIds;
    }

    /** The permitted manufacturing orgs as combo items (caption = name, value = id). */
    public static List<ComboItem> getPermProOrgsByAccOrg(Long accOrgId, String entityNumber, String appNum) {
        List<ComboItem> items = new ArrayList<>();
        List<Long> orgIds = getUserHasPermProOrgsByAccOrg(accOrgId, entityNumber, appNum);
        if (orgIds.isEmpty()) {
            return items;
        }
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{new QFilter("id", "in", orgIds)})) {
            items.add(new ComboItem(new LocaleString(org.getString("name")), org.getString("id")));
        }
        return items;
    }

    /** Orgs of the view type on which the current user holds any permission. */
    public static List<Long> getHasPermOrgIdsByOrgViewType(String orgViewType) {
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId());
        if (result.hasAllOrgPerm()) {
            return OrgUnitServiceHelper.getAllOrg(orgViewType);
        }
        List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(result.getHasPermOrgs(), orgViewType);
        return orgIds == null ? new ArrayList<>() : orgIds;
    }

    /** Cost centers the user's data rules allow for the permission item; empty when no rule applies. */
    public static Set<Long> getDyDataRuleCostCenter(Long userId, String appNum, String entityNumber, String permItemId, List<Long> accountOrgIds) {
        Set<Long> costCenterIds = new HashSet<>();
        if (!PermissionServiceHelper.hasSpecificPerm(userId, appNum, entityNumber, permItemId)) {
            return costCenterIds;
        }
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        QFilter dataRule = permissionService.getDataRuleWithoutDim(userId, appNum, entityNumber, permItemId, accountOrgIds);
        if (dataRule == null) {
            return costCenterIds;
        }
        for (DynamicObject row : QueryServiceHelper.query("bos_costcentersource", "costcenter.id costcenterid", new QFilter[]{dataRule})) {
            costCenterIds.add(row.getLong("costcenterid"));
        }
        return costCenterIds;
    }

    /** The given cost centers narrowed to those the user's data rules allow (all of them when no rule applies or no user is given). */
    public static List<Long> getCostCenterByDataRule(Long userId, List<Long> accountOrgIds, Collection<Long> costCenterIds, String entityNumber, String appNum) {
        List<Long> result = new ArrayList<>();
        if (costCenterIds == null) {
            return result;
        }
        Set<Long> allowed = userId == null ? new HashSet<>() : getDyDataRuleCostCenter(userId, appNum, entityNumber, PERM_IMPORT, accountOrgIds);
        for (Long costCenterId : costCenterIds) {
            if (allowed.isEmpty() || allowed.contains(costCenterId)) {
                result.add(costCenterId);
            }
        }
        return result;
    }

    /** Part of the collection-configuration schemes of the resource-use import. */
    public static boolean isStartCollConfigScheme() {
        throw new UnsupportedOperationException(COLL_CONFIG);
    }

    /** Part of the collection-configuration schemes of the resource-use import. */
    public static List<DynamicObject> getCollConfigs(Long orgId, Set<Long> calDimensionIds, String entityNumber, String appNum) {
        throw new UnsupportedOperationException(COLL_CONFIG);
    }

    /** Part of the collection-configuration schemes of the resource-use import. */
    public static void seachConfig(Object[] billPks, String entityNumber, IFormView view) {
        throw new UnsupportedOperationException(COLL_CONFIG);
    }
}
