/*
 * Resolves how organisations relate for costing: the storage orgs linked to an accounting org, the
 * enabled cost account of an accounting org, and which accounting org a user may work in for a
 * given entity and permission item. getCalOrgByUserOrg tries candidates in a fixed order: first
 * the org itself, then orgs reached from it through functions "05" and "12" plus its company, then
 * every org the user holds permission on that has function "10". It returns the first candidate
 * for which checkPermission answers 1. Most lookups go through platform org and permission service
 * helpers, but getCostAccountByCalOrg queries cal_bd_costaccount directly.
 */
package kd.macc.sca.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgHelper {
    private static final Log logger = LogFactory.getLog(OrgHelper.class);

    /**
     * 库存核算账簿对应的库存组织
     * 
     * @param calOrgid 核算组织ID
     * @return List<Long>
     */
    public static List<Long> getStorageOrgUnitByCalOrg(Long calOrgid) {
        List<Long> list = new ArrayList<>();
        // Any exception from the org service is only logged, so a caller gets the initial empty
        // list and cannot tell a failure from an org that has no linked storage orgs.
        try {
            list = OrgServiceHelper.getAllToOrg("10", "05", calOrgid, 0L);
        } catch (Exception e) {
            logger.error(e);
        }
        return list;
    }

    /**
     * 业务组织对应的核算账簿
     *
     * @param userId
     * @param orgId
     * @param entityNum
     * @return
     */
    public static Long getCalOrgByUserOrg(Long userId, Long orgId, String entityNum) {
        // Delegates with a fixed permission item string; the four-argument overload below holds
        // the search order.
        return getCalOrgByUserOrg(userId, orgId, entityNum, "47150e89000000ac");
    }


    /**
     * 取得核算组织对应的核算账簿<br>
     * 取得原则：启用的，若存在主账簿，取主账簿的那条，否则默认取第1条
     *
     * @param calOrgId 核算组织
     * @return 核算账簿，字段：id,name,calorg,calsystem,calpolicy,dividebasis,ismainaccount,enable
     */
    public static DynamicObject getCostAccountByCalOrg(Long calOrgId) {
        QFilter q = new QFilter("calorg", "=", calOrgId)
            .and(new QFilter("enable", "=", Boolean.TRUE));
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount",
            "id,name,calorg,calsystem,calpolicy,dividebasis,ismainaccount,enable",
            q.toArray());
        DynamicObject mainCostAccount = null;
        // A null or empty query result leaves the return value null.
        if (!(costAccounts == null || costAccounts.isEmpty())) {
            // Defaults to the first enabled account, and the loop replaces it with the first one
            // flagged ismainaccount, so accounts [A, B(main), C(main)] yield B and [A, B] yield A.
            mainCostAccount = costAccounts.get(0);
            for (DynamicObject costAccount : costAccounts) {
                if (costAccount.getBoolean("ismainaccount")) {
                    mainCostAccount = costAccount;
                    break;
                }
            }
        }
        return mainCostAccount;
    }


    /**
     * Returns the first accounting org on which the user passes checkPermission, or null when no
     * candidate passes.
     */
    public static Long getCalOrgByUserOrg(Long userId, Long orgId, String entityNum, String permItem) {
        Long calOrg = null;

        // First choice is the given org itself, taken only when it has function "10" and the user
        // holds the permission on it.
        if (OrgUnitServiceHelper.checkOrgFunction(orgId, "10")) {
            int hasPermissin = PermissionServiceHelper.checkPermission(userId, orgId, "10", "/KIUHEXROK3D", entityNum, permItem);
            if (hasPermissin == 1) {
                return orgId;
            }
        }

        // The HashSet drops candidates found through more than one route, but its iteration order
        // is not defined, so when several candidates pass, which one is returned is not fixed.
        Set<Long> allCalOrgIds = new HashSet<>();
        if (OrgUnitServiceHelper.checkOrgFunction(orgId, "05")) {
            List<Long> allFromInvToCalOrgIds = OrgUnitServiceHelper.getFromOrgs("05", orgId, "10");
            if (allFromInvToCalOrgIds != null) {
                allCalOrgIds.addAll(allFromInvToCalOrgIds);
            }
        }

        if (OrgUnitServiceHelper.checkOrgFunction(orgId, "12")) {
            List<Long> allFromSccToCalOrgIds = OrgUnitServiceHelper.getFromOrgs("12", orgId, "10");
            if (allFromSccToCalOrgIds != null) {
                allCalOrgIds.addAll(allFromSccToCalOrgIds);
            }
        }

        // The org's company is added as a further candidate.
        Long calOrgByPurOrg = (Long) OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true).get("id");
        if (calOrgByPurOrg != null) {
            allCalOrgIds.add(calOrgByPurOrg);
        }

        if (allCalOrgIds.size() > 0) {
            for (Long CalOrgId : allCalOrgIds) {
                int hasPermissin = PermissionServiceHelper.checkPermission(userId, CalOrgId, "10","/KIUHEXROK3D", entityNum, permItem);
                if (hasPermissin == 1) {
                    return CalOrgId;
                }
            }
        }

        // Last resort: every org the user holds permission on, narrowed to those with function
        // "10" and tried in list order.
        List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(userId).getHasPermOrgs();
        List<Long> permCalOrgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
        if (permCalOrgIds.size() > 0) {
            for (Long CalOrgId : permCalOrgIds) {
                int hasPermissin = PermissionServiceHelper.checkPermission(userId, CalOrgId, "10", "/KIUHEXROK3D", entityNum, permItem);
                if (hasPermissin == 1) {
                    return CalOrgId;
                }
            }
        }

        return calOrg;
    }
}
