/*
 * Works out which organizations and cost centers the current user may use when maintaining cost
 * centers and cost objects, and which collection-configuration schemes apply to bills. The org
 * lists start from the orgs that OrgUnitServiceHelper.getAllToOrg returns for an accounting org
 * and a view type code, and are then narrowed to the orgs the user has permission on. Cost centers
 * are narrowed by a data rule from PermissionService, but only when the user holds the specific
 * permission item. The combo-item methods turn the resulting ids into name/id pairs read from
 * bos_org. Collection configurations are matched per bill by org, calculation dimensions, entity
 * and app, and then opened in a list page.
 */
package kd.macc.sca.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 维护成本中心/成本对象导入辅助功能
 */
public class ImportServiceHelper {
    /**
     * Receives the info message when reading data-rule cost centers fails with a
     * NumberFormatException.
     */
    private static final Log logger = LogFactory.getLog(ImportServiceHelper.class);
    /** Permission item "query" (查询). */
    private static final String PERM_QUERY = "47150e89000000ac";
    /** Application parameter (bos_appparameter of app cad) switching the collection-configuration schemes on ("true"). */
    private static final String COLL_CONFIG_SWITCH = "collconfigscheme";

    /**
     * 根据会计主体获取用户有权限的成本对象主体
     *
     * @param accOrg
     * @return
     */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrg) {
        // View type "04" goes through getUserHasPermOrgs, so the result is the orgs getAllToOrg
        // returns for accOrg that the user also has permission on.
        return getUserHasPermOrgs(accOrg, "04");
    }

    /**
     * 根据会计主体获取用户有权限的兼管责任组织
     */
    public static List<Long> getUserHasPermOrgsByAccOrg(Long accOrg) {
        //先获取成本中心
        List<Long> invOrgs = getUserHasPermOrgs(accOrg, "05");
        //再获取成本对象
        List<Long> proOrgs = getUserHasPermOrgs(accOrg, "04");
        // Removing the "04" orgs before appending them keeps each id only once when it appears in
        // both lists, with the "05"-only orgs first; e.g. [1,2,3] and [2,4] give [1,3,2,4].
        invOrgs.removeAll(proOrgs);
        invOrgs.addAll(proOrgs);
        return invOrgs;
    }

    public static List<Long> getUserHasPermOrgs(Long accOrg, String viewType) {
        List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", viewType, accOrg, true);
        // An empty org list is returned as it is, so no permission lookup is made.
        if (CadEmptyUtils.isEmpty(productOrgs))
            return productOrgs;
        //用户有权限的组织
        List<Long> orgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
        // The user's permitted org ids are narrowed by filterOrgDuty to the requested view type.
        List<Long> permOrgIds = OrgUnitServiceHelper.filterOrgDuty(orgIds, viewType);
        // When both the permitted list and its filtered form are empty, every org of the view type
        // from getAllOrg is used instead.
        if (CadEmptyUtils.isEmpty(orgIds) && CadEmptyUtils.isEmpty(permOrgIds)) {
            permOrgIds = OrgUnitServiceHelper.getAllOrg(viewType);
        }
        // retainAll keeps the getAllToOrg order and drops orgs outside the permitted set, changing
        // the list that getAllToOrg returned.
        productOrgs.retainAll(permOrgIds);
        return productOrgs;
    }

    /**
     * 根据会计主体获取用户有权限的组织下拉项
     *
     * @param accOrg
     * @return
     */
    public static List<ComboItem> getPermProOrgsByAccOrg(Long accOrg) {
        List<ComboItem> orgItems = new ArrayList<>();
        List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accOrg);
        // The ids come from the "04" view lookup; each bos_org row becomes an item whose caption
        // is the org name and whose value is the id as text.
        QFilter qfId = new QFilter("id", "in", userHasPermProOrgsByAccOrg);
        DynamicObjectCollection org = QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{qfId});
        for (DynamicObject acctOrg : org) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(acctOrg.getString("name")));
            item.setValue(acctOrg.getString("id"));
            // An item that ComboItem.equals reports as already present is skipped.
            if (!orgItems.contains(item))
                orgItems.add(item);
        }
        return orgItems;
    }

    /**
     * 根据组织视图范围获取用户有权限的组织集合
     *
     * @param orgViewTyp
     * @return
     */
    public static List<Long> getHasPermOrgIdsByOrgViewType(String orgViewTyp) {
        //用户有权限的组织
        List<Long> orgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
        // This is the same permission narrowing as in getUserHasPermOrgs, but the result is not
        // limited to orgs under an accounting org.
        List<Long> permOrgIds = OrgUnitServiceHelper.filterOrgDuty(orgIds, orgViewTyp);
        if (CadEmptyUtils.isEmpty(orgIds) && CadEmptyUtils.isEmpty(permOrgIds)) {
            permOrgIds = OrgUnitServiceHelper.getAllOrg(orgViewTyp);
        }
        return permOrgIds;
    }

    /**
     * 根据数据控制规则得到最终的成本中心
     *
     * @param userId
     * @return
     */
    public static List<Long> getCostCenterByDataRule(Long userId, List<Long> accountOrgs, List<Long> costCenters, String entity, String appNum) {
        List<Long> enableCostCenters = new ArrayList<>(10);
        // Data-rule cost centers are read for permission item "4730fc9f000003ae" within the given
        // accounting orgs.
        Set<Long> dyDataRuleCostCenterIds = getDyDataRuleCostCenter(userId, appNum, entity, "4730fc9f000003ae", accountOrgs);
        // An empty rule set means no restriction, so every input cost center is kept. Otherwise
        // only those in the rule set remain, in input order and with duplicates kept; e.g. input
        // [1,2,3] with rule set {2,3,9} gives [2,3].
        if (!CadEmptyUtils.isEmpty(dyDataRuleCostCenterIds)) {
            //求交集
            costCenters.forEach(p -> {
                if (dyDataRuleCostCenterIds.contains(p)) {
                    enableCostCenters.add(p);
                }
            });
        } else {
            enableCostCenters.addAll(costCenters);
        }
        return enableCostCenters;
    }

    //成本中心查询
    public static Set<Long> getDyDataRuleCostCenter(Long userId, String appNum, String entity, String permItemId, List<Long> accountOrgs) {
        Set<Long> dyDataRuleCostCenterIds = new HashSet<>(10);
        try {
            QFilter dataRuleFilter = getDataRuleFiltersByImport(userId, appNum, entity, permItemId, accountOrgs);
            // A null filter, which means the user lacks the permission item, returns an empty set,
            // so getCostCenterByDataRule keeps all cost centers.
            if (dataRuleFilter == null) {
                return dyDataRuleCostCenterIds;
            }
            //获取数据规则中的成本中心过滤条件
            DynamicObjectCollection dyDataRuleCostCenters = QueryServiceHelper.query("bos_costcentersource",
                    "costcenter.id costcenterid", new QFilter[]{dataRuleFilter});
            // The data-rule filter is applied to bos_costcentersource and each row's cost-center
            // id is collected; the set drops repeats.
            dyDataRuleCostCenters.forEach(p -> {
                dyDataRuleCostCenterIds.add(p.getLong("costcenterid"));
            });
        } catch (NumberFormatException e) {
            logger.info("没有查询到数据规则中的成本中心" + e.getMessage());
        }
        return dyDataRuleCostCenterIds;
    }

    /**
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @param orgIds
     * @return
     */
    public static QFilter getDataRuleFiltersByImport(Long userId, String appId, String entityNum, String permItemId, List<Long> orgIds) {
        // The data rule is fetched only after hasSpecificPerm confirms that the user holds the
        // item; otherwise null signals that there is no rule.
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(userId, appId, entityNum, permItemId);
        if (!hasPerm) {
            return null;
        } else {
            return getDataRuleFilters(userId, appId, entityNum, permItemId, orgIds);
        }

    }

    /**
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @param orgIds
     * @return
     */
    public static QFilter getDataRuleFilters(Long userId, String appId, String entityNum, String permItemId, List<Long> orgIds) {
        PermissionService permissionService = (PermissionService) ServiceFactory.getService(PermissionService.class);
        // The PermissionService obtained from ServiceFactory supplies the filter through
        // getDataRuleWithoutDim for the user, app, entity, permission item and orgIds.
        return permissionService.getDataRuleWithoutDim(userId, appId, entityNum, permItemId, orgIds);
    }

    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityNumber) {
        // The app is resolved from the entity number with PermissionHelper.appOfEntity.
        return getUserHasPermProOrgsByAccOrg(accOrgId, entityNumber, PermissionHelper.appOfEntity(entityNumber));
    }

    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityNumber, String appNum) {
        // The query permission item PERM_QUERY is used when the caller gives none.
        return getUserHasPermProOrgsByAccOrg(accOrgId, entityNumber, PERM_QUERY, appNum);
    }

    /** Manufacturing orgs under the accounting org on which the current user holds the permission item of the entity. */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityNumber, String permItemId, String appNum) {
        List<Long> manuOrgIds = new ArrayList<>();
        // A null or zero accounting org gives an empty, modifiable list without any org lookup.
        if (accOrgId == null || accOrgId == 0L) {
            return manuOrgIds;
        }
        // Candidate orgs come from getAllToOrg with codes "10" and "04", the same call as in
        // getUserHasPermOrgs for view type "04".
        List<Long> toOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", accOrgId, true);
        if (toOrgs == null || toOrgs.isEmpty()) {
            return manuOrgIds;
        }
        manuOrgIds.addAll(toOrgs);
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appNum, entityNumber, permItemId);
        // A user with permission on all orgs keeps every candidate; otherwise only the permitted
        // ones remain, and a null permitted list empties the result.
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
        // No query on bos_org is made when no org is permitted.
        if (orgIds.isEmpty()) {
            return items;
        }
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{new QFilter("id", "in", orgIds)})) {
            items.add(new ComboItem(new LocaleString(org.getString("name")), org.getString("id")));
        }
        return items;
    }

    /** The given cost centers narrowed to those the user's data rules allow (all of them when no rule applies); empty for null. */
    public static List<Long> getCostCenterByDataRule(Long userId, List<Long> accountOrgs, Collection<Long> costCenters, String entity, String appNum) {
        if (costCenters == null) {
            return new ArrayList<>(10);
        }
        // Copying into an ArrayList makes this call resolve to the List overload, which does the
        // data-rule narrowing, rather than back to this method; the caller's collection is left
        // untouched.
        return getCostCenterByDataRule(userId, accountOrgs, new ArrayList<>(costCenters), entity, appNum);
    }

    /** Whether the collection-configuration schemes (归集配置方案) are switched on: application parameter collconfigscheme of app cad. */
    public static boolean isStartCollConfigScheme() {
        Object value = SystemParamServiceHelper.getAppParameter("cad", "10", 0L, 0L, COLL_CONFIG_SWITCH);
        // The value is trimmed and accepted when it is "true" in any letter case or "1"; e.g. "
        // TRUE " gives true, while "yes" or null gives false.
        return value != null && ("true".equalsIgnoreCase(String.valueOf(value).trim()) || "1".equals(String.valueOf(value).trim()));
    }

    /** Enabled collection-configuration schemes (cad_collconfig) of the org for the collection entity and app covering the calculation dimensions. */
    public static List<DynamicObject> getCollConfigs(Long orgId, Set<Long> calDimensionIds, String entityNumber, String appNum) {
        List<DynamicObject> configs = new ArrayList<>();
        // Without calculation dimensions no query is made and the list stays empty.
        if (calDimensionIds == null || calDimensionIds.isEmpty()) {
            return configs;
        }
        // All six conditions must hold: the accounting org, one of the dimensions, the collection
        // entity, the app, enable true and status "C".
        QFilter[] filters = new QFilter[]{new QFilter("accountorg", "=", orgId), new QFilter("caldimension", "in", calDimensionIds),
                new QFilter("collentity", "=", entityNumber), new QFilter("appnum", "=", appNum), new QFilter("enable", "=", Boolean.TRUE),
                new QFilter("status", "=", "C")};
        // Only id, number, name and caldimension are read for each configuration.
        configs.addAll(QueryServiceHelper.query("cad_collconfig", "id,number,name,caldimension", filters));
        return configs;
    }

    /** Opens the collection-configuration schemes that apply to the selected bills (by their org and the cost-object rule of their cost center). */
    public static void seachConfig(Object[] billPks, String entityNumber, IFormView view) {
        Set<Long> configIds = new HashSet<>();
        if (billPks != null && billPks.length > 0) {
            // Each selected bill is read for its org, cost center and app. Its single cost center
            // gives the cost-object rules, the rules give the calculation dimensions, and those
            // dimensions pick the configurations.
            for (DynamicObject bill : QueryServiceHelper.query(entityNumber, "org,costcenter,appnum", new QFilter[]{new QFilter("id", "in", billPks)})) {
                Long orgId = bill.getLong("org");
                Map<String, DynamicObject> rules = CostObjectHelper.getCostObjectRulesMap(orgId, Collections.singletonList(bill.getLong("costcenter")));
                Set<Long> dimensions = CostObjectHelper.getCalDimensionIds(orgId, Collections.singletonList(bill.getLong("costcenter")), rules);
                for (DynamicObject config : getCollConfigs(orgId, dimensions, entityNumber, bill.getString("appnum"))) {
                    // The set merges configurations that several bills share.
                    configIds.add(config.getLong("id"));
                }
            }
        }
        // Null or empty bill keys also end here, with a tip shown instead of a form.
        if (configIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("所选单据没有适用的归集配置方案。", "ImportServiceHelper_0", "macc-sca-common"));
            return;
        }
        // The matching configurations open in a standard bos_list of cad_collconfig, filtered to
        // their ids, in a new main-window tab.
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
