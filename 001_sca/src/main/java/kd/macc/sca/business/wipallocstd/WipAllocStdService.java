/*
 * Decides whether cost centers of an accounting org may use the assembly-list standard
 * calculation, based on approved (status C) cad_costobjectrule rows, whose biztype must be RO.
 * isAllowAssemblyByOrgCc checks one cost center and returns a localized reason, or null when it
 * passes. getAllowAssemblyCC builds the allowed id set for a whole org, starting from the enabled
 * cost centers that getCostCentersByOrg loads. Both public methods only query and keep no state
 * between calls.
 */
package kd.macc.sca.business.wipallocstd;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class WipAllocStdService {
    private static Log logger = LogFactory.getLog(WipAllocStdService.class);

    private static final String BIZ_TYPE_RO = "RO";
    private static final String SUB_E_T_MAT = "001";

    /**
     * 是否支持单元物料清单按标准计算
     *
     * @return 原因
     */
    public static String isAllowAssemblyByOrgCc(long orgId, long costCenterId, String costCenterName, String subEleType) {
        // The rule bound to this exact cost center wins; only when none exists does the code fall
        // back to the org-wide rule.
        QFilter orgQf = new QFilter("accountorg", "=", orgId);
        QFilter costCenterQf = new QFilter("costcenter", "=", costCenterId);
        QFilter billStatusQf = new QFilter("status", "=", "C");
        DynamicObject costObjRule = QueryServiceHelper.queryOne("cad_costobjectrule",
                "biztype", new QFilter[]{orgQf, costCenterQf, billStatusQf});
        //如果根据核算组织成本中心未获取到成本核算对象规则，则使用核算组织获取成本核算对象规则
        if (costObjRule == null) {
            logger.debug("根据核算组织成本中心未获取到成本核算对象规则，使用核算组织获取成本核算对象规则");
            // Org-wide rules are stored with costcenter 0, so the retry swaps only the cost center
            // filter and keeps the org and status filters.
            costCenterQf = new QFilter("costcenter", "=", 0L);
            costObjRule = QueryServiceHelper.queryOne("cad_costobjectrule", "biztype",
                    new QFilter[]{orgQf, costCenterQf, billStatusQf});
        }
        if (costObjRule == null) {
            return ResManager.loadKDString("未获取到核算组织-成本中心成本核算对象规则！", "WipAllocStdService_0", "macc-aca-business");
        }
        String bizType = costObjRule.getString("biztype");

        // The checks run in a fixed order and the first failure's message is returned, so a
        // missing rule is reported before an empty or non-material sub-element type.
        if (CadEmptyUtils.isEmpty(subEleType)) {
            return ResManager.loadKDString("成本子要素类型为空", "WipAllocStdService_1", "macc-aca-business");
        }
        if (!SUB_E_T_MAT.equals(subEleType)) {
            return ResManager.loadKDString("成本子要素类型不为物料", "WipAllocStdService_2", "macc-aca-business");
        }
        // Reached only with subEleType "001"; the message is built from two resource strings with
        // costCenterName between them, and concat throws NullPointerException if costCenterName is
        // null.
        if (!BIZ_TYPE_RO.equals(bizType)) {
            return ResManager.loadKDString("成本中心【", "WipAllocStdService_3", "macc-aca-business")
                    .concat(costCenterName)
                    .concat(ResManager.loadKDString("】对应的成本核算对象规则未应用“工单成本”计算方法，不能设置“按组件清单计算”",
                            "WipAllocStdService_4", "macc-aca-business"));
        }

        // null means every check passed; any non-null result is the reason the cost center is
        // refused.
        return null;
    }

    /**
     * 存货核算组织下允许使用单元物料清单标准的成本中心
     */
    public static Set<Long> getAllowAssemblyCC(long orgId) {
        // 成本中心全集
        Set<Long> costCentersByOrg = getCostCentersByOrg(orgId);
        // With no enabled cost centers nothing can be allowed, so the rule query is skipped; this
        // also keeps the immutable empty set from getCostCentersByOrg away from the remove and
        // clear calls below.
        if (costCentersByOrg.isEmpty()) {
            return costCentersByOrg;
        }

        // 启用“工单成本”计算方法的成本中心
        Set<Long> roCostCenters = Sets.newHashSetWithExpectedSize(16);

        // 核算组织，启用状态，取成本中心，成本核算方式
        QFilter orgQf = new QFilter("accountorg", "=", orgId);
        QFilter billStatusQf = new QFilter("status", "=", "C");
        // No costcenter filter here, so both per-center rows and org-wide rows (costcenter 0) come
        // back and are replayed in the loop.
        DynamicObjectCollection objRuleCol = QueryServiceHelper.query("cad_costobjectrule",
                "costcenter,biztype", new QFilter[]{orgQf, billStatusQf});
        // No approved rule at all means no cost center qualifies; the returned empty set is
        // immutable.
        if (objRuleCol.isEmpty()) {
            return Collections.emptySet();
        }

        // 取适用的成本中心
        for (DynamicObject objRule : objRuleCol) {
            // Rows are applied in query order. remove shrinks both sets; clear only shrinks
            // costCentersByOrg, so it affects later org-wide RO rows but never takes out ids
            // already in roCostCenters.
            // For example, an org-wide RO row followed by an org-wide non-RO row still returns
            // every cost center.
            long costCenter = objRule.getLong("costcenter");
            String bizType = objRule.getString("biztype");

            // 成本中心不为0，仅应用于该成本中心
            if (!CadEmptyUtils.isEmpty(costCenter)) {
                // An RO rule adds its id even if that cost center is not among the enabled ones,
                // so a disabled cost center 900 with an RO rule is still returned.
                if (bizType.equals(BIZ_TYPE_RO)) {
                    // 成本核算对象规则
                    roCostCenters.add(costCenter);
                } else {
                    // 移除其他成本中心
                    costCentersByOrg.remove(costCenter);
                    roCostCenters.remove(costCenter);
                }
            } else {
                // 成本中心为0，应用于当前组织所有成本中心
                if (!bizType.equals(BIZ_TYPE_RO)) {
                    // 不适用标准，返回空
                    costCentersByOrg.clear();
                } else {
                    // 适用标准，返回全部
                    roCostCenters.addAll(costCentersByOrg);
                }
            }
        }

        // Only ids added through an RO rule come back; costCentersByOrg is just the pool that
        // org-wide RO rows copy from.
        return roCostCenters;
    }

    /**
     * 获取组织下的所有成本中心，排除禁用的成本中心
     */
    private static Set<Long> getCostCentersByOrg(long orgId) {
        QFilter orgQf = new QFilter("accountorg", "=", orgId);
        QFilter statusQf = new QFilter("status", "=", "C");
        QFilter enableQf = new QFilter("enable", "=", true);
        DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter", "id",
                new QFilter[]{orgQf, statusQf, enableQf});
        // Immutable; getAllowAssemblyCC returns early on an empty result before it could call
        // remove or clear on it.
        if (costCenters.isEmpty()) {
            return Collections.emptySet();
        }
        // Duplicate ids collapse into one entry; getAllowAssemblyCC later calls remove and clear
        // on this set.
        return (Set<Long>) costCenters.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
    }
}
