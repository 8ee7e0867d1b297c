// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.ImportServiceHelper (permitted orgs and cost centers for imports).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ImportServiceHelper {
    /** Permission item "query" (查询). */
    private static final String PERM_QUERY = "47150e89000000ac";
    /** Permission item whose data rules restrict the cost centers of an import. */
    private static final String PERM_IMPORT = "4730fc9f000003ae";
    /** Application parameter (bos_appparameter of app cad) switching the collection-configuration schemes on ("true"). */
    private static final String COLL_CONFIG_SWITCH = "collconfigscheme";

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

    /** Orgs of the view type on which the current user holds any permission; all orgs of the view type when the user has none at all. */
    public static List<Long> getHasPermOrgIdsByOrgViewType(String orgViewType) {
        List<Long> orgIds = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs();
        List<Long> permOrgIds = OrgUnitServiceHelper.filterOrgDuty(orgIds, orgViewType);
        if ((orgIds == null || orgIds.isEmpty()) && (permOrgIds == null || permOrgIds.isEmpty())) {
            permOrgIds = OrgUnitServiceHelper.getAllOrg(orgViewType);
        }
        return permOrgIds;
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

    /** The given cost centers narrowed to those the user's data rules allow (all of them when no rule applies). */
    public static List<Long> getCostCenterByDataRule(Long userId, List<Long> accountOrgIds, Collection<Long> costCenterIds, String entityNumber, String appNum) {
        List<Long> result = new ArrayList<>();
        if (costCenterIds == null) {
            return result;
        }
        Set<Long> allowed = getDyDataRuleCostCenter(userId, appNum, entityNumber, PERM_IMPORT, accountOrgIds);
        for (Long costCenterId : costCenterIds) {
            if (allowed.isEmpty() || allowed.contains(costCenterId)) {
                result.add(costCenterId);
            }
        }
        return result;
    }

    /** Whether the collection-configuration schemes (归集配置方案) are switched on: application parameter collconfigscheme of app cad. */
    public static boolean isStartCollConfigScheme() {
        Object value = SystemParamServiceHelper.getAppParameter("cad", "10", 0L, 0L, COLL_CONFIG_SWITCH);
        return value != null && ("true".equalsIgnoreCase(String.valueOf(value).trim()) || "1".equals(String.valueOf(value).trim()));
    }

    /** Enabled collection-configuration schemes (cad_collconfig) of the org for the collection entity and app covering the calculation dimensions. */
    public static List<DynamicObject> getCollConfigs(Long orgId, Set<Long> calDimensionIds, String entityNumber, String appNum) {
        List<DynamicObject> configs = new ArrayList<>();
        if (calDimensionIds == null || calDimensionIds.isEmpty()) {
            return configs;
        }
        QFilter[] filters = new QFilter[]{new QFilter("accountorg", "=", orgId), new QFilter("caldimension", "in", calDimensionIds),
                new QFilter("collentity", "=", entityNumber), new QFilter("appnum", "=", appNum), new QFilter("enable", "=", Boolean.TRUE),
                new QFilter("status", "=", "C")};
        configs.addAll(QueryServiceHelper.query("cad_collconfig", "id,number,name,caldimension", filters));
        return configs;
    }

    /** Opens the collection-configuration schemes that apply to the selected bills (by their org and the cost-object rule of their cost center). */
    public static void seachConfig(Object[] billPks, String entityNumber, IFormView view) {
        Set<Long> configIds = new HashSet<>();
        if (billPks != null && billPks.length > 0) {
            for (DynamicObject bill : QueryServiceHelper.query(entityNumber, "org,costcenter,appnum", new QFilter[]{new QFilter("id", "in", billPks)})) {
                Long orgId = bill.getLong("org");
                Map<String, DynamicObject> rules = CostObjectHelper.getCostObjectRulesMap(orgId, Collections.singletonList(bill.getLong("costcenter")));
                Set<Long> dimensions = CostObjectHelper.getCalDimensionIds(orgId, Collections.singletonList(bill.getLong("costcenter")), rules);
                for (DynamicObject config : getCollConfigs(orgId, dimensions, entityNumber, bill.getString("appnum"))) {
                    configIds.add(config.getLong("id"));
                }
            }
        }
        if (configIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("所选单据没有适用的归集配置方案。", "ImportServiceHelper_0", "macc-cad-common"));
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("cad_collconfig");
        ListFilterParameter filter = new ListFilterParameter();
        filter.setFilter(new QFilter("id", "in", configIds));
        parameter.setListFilterParameter(filter);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
