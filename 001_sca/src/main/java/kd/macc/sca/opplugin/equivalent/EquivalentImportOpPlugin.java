/*
 * Checks and rewrites each imported row before it is saved. The org and costaccount numbers in the
 * row are resolved to records, the cost account's calorg must be that org, the org must pass
 * checkOrgFunction with "10", and it must be among the user's permitted orgs. The period is then
 * filled in from, or checked against, the current enabled period in cal_sysctrlentity and made to
 * refer by id, and manuorg is dropped when CostAccountHelper.isEnableMulFactory is false. Any
 * rejection returns false with a message added to importlogs.
 */
package kd.macc.sca.opplugin.equivalent;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.JSONUtils;
import kd.macc.cad.common.helper.CostAccountHelper;

public class EquivalentImportOpPlugin implements IImportPlugin {
    private static final Log logger = LogFactory.getLog(EquivalentImportOpPlugin.class);

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // msg holds the rejection reason, and the finally block logs it and adds it to importlogs
        // on every exit path, including the early returns.
        String msg = null;
        try {
            // org and costaccount arrive as JSON text, and only their number keys are used; a
            // missing field throws here and is caught below as a parse failure.
            HashMap costaccountMap = (HashMap)JSONUtils.cast(data.get("costaccount").toString(), HashMap.class);
            HashMap orgMap = (HashMap)JSONUtils.cast(data.get("org").toString(), HashMap.class);
            DynamicObject[] orgData = BusinessDataServiceHelper.load("bos_org", "id,name", new QFilter[]{new QFilter("number", "=", orgMap.get("number"))});
            DynamicObject[] costaccounData = BusinessDataServiceHelper.load("cal_bd_costaccount", "id,name,calorg", new QFilter[]{new QFilter("number", "=", costaccountMap.get("number"))});
            // Only the first matching org and the first matching cost account are used when
            // several share a number.
            if (orgData != null && costaccounData != null && orgData.length >= 1 && costaccounData.length >= 1) {
                DynamicObject orgDy = orgData[0];
                DynamicObject costaccountDy = costaccounData[0];
                DynamicObject calorg = costaccountDy.getDynamicObject("calorg");
                Long orgId = orgDy.getLong("id");
                // For example, org id 100 with a cost account whose calorg is 100 passes, while a
                // calorg of 200 leads to the mismatch message.
                if (calorg != null && orgId != null && orgId.compareTo((Long)calorg.getPkValue()) == 0) {
                    Boolean checkAccOrg = OrgUnitServiceHelper.checkOrgFunction((Long)orgDy.getPkValue(), "10");
                    if (!checkAccOrg) {
                        msg = String.format(ResManager.loadKDString("填写的【%s】核算组织没有核算职能,请检查。", "EquivalentImportOpPlugin_2", "macc-sca-form", new Object[0]), orgDy.getString("name"));
                    } else {
                        List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs();
                        // An empty permitted-org list skips this check, so the row goes on.
                        if (!permOrgIds.isEmpty() && !permOrgIds.contains(orgId)) {
                            msg = String.format(ResManager.loadKDString("您没有【%s】核算组织的权限,请检查。", "EquivalentImportOpPlugin_3", "macc-sca-form", new Object[0]), orgDy.getString("name"));
                        } else {
                            // When no period is supplied, the current enabled period is filled in
                            // as an id reference.
                            if (data.get("period") == null) {
                                Long periodId = this.getPeriodId((Long)orgDy.getPkValue(), (Long)costaccountDy.getPkValue());
                                if (periodId == null) {
                                    msg = String.format(ResManager.loadKDString("【%1$s】核算组织与【%2$s】成本账簿未在“启用实际成本核算”设置相应的期间,请检查。", "EquivalentImportOpPlugin_4", "macc-sca-form", new Object[0]), orgDy.getString("name"), costaccountDy.getString("name"));
                                    // Returning inside try still runs finally, which records msg
                                    // in importlogs.
                                    return false;
                                }

                                JSONObject newJson = new JSONObject();
                                newJson.put("importprop", "id");
                                newJson.put("id", periodId);
                                data.put("period", newJson);
                            } else {
                                // A supplied period is looked up by number within the period type
                                // of the calc policy and must be the enabled current period. It is
                                // then rewritten to refer by id, and the row is flagged with isimport.
                                JSONObject period = (JSONObject)data.get("period");
                                Long periodId = this.getPeriodId((Long)orgDy.getPkValue(), (Long)costaccountDy.getPkValue(), period);
                                // The supplied period must resolve and also equal the current
                                // enabled period; for example, a current period id of 5 and a
                                // resolved id of 6 rejects the row.
                                if (periodId == null || !periodId.equals(this.getPeriodId((Long)orgDy.getPkValue(), (Long)costaccountDy.getPkValue()))) {
                                    msg = String.format(ResManager.loadKDString("【%1$s】核算组织与【%2$s】成本账簿在“启用实际成本核算”中设置的当前期间与填写的期间不一致,请检查。", "EquivalentImportOpPlugin_5", "macc-sca-form", new Object[0]), orgDy.getString("name"), costaccountDy.getString("name"));
                                    return false;
                                }

                                // Map.replace switches importprop to id only when its current
                                // value is number.
                                period.replace("importprop", "number", "id");
                                period.put("id", periodId);
                                data.put("isimport", Boolean.TRUE);
                            }

                            boolean enableMulFactory = CostAccountHelper.isEnableMulFactory((Long)costaccountDy.getPkValue());
                            if (!enableMulFactory) {
                                data.remove("manuorg");
                            }

                            // msg is still null here, so finally adds no log entry and the row is
                            // accepted.
                            return true;
                        }
                    }
                } else {
                    msg = ResManager.loadKDString("核算组织与成本账簿不对应。", "EquivalentImportOpPlugin_1", "macc-sca-form", new Object[0]);
                }
            } else {
                msg = ResManager.loadKDString("核算组织或者成本账簿不存在或不可用。", "EquivalentImportOpPlugin_0", "macc-sca-form", new Object[0]);
            }
        } catch (Exception e) {
            // Any exception, such as a null field or a failed cast, is logged, and the method
            // falls through to return false.
            importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("引入失败。数据解析异常: %s", "EquivalentImportOpPlugin_6", "macc-sca-form", new Object[0]), e)));
            logger.error("EquivalentImportOpPlugin引入失败", e);
        } finally {
            if (StringUtils.isNotEmpty(msg)) {
                logger.error(msg);
                ImportLogger.ImportLog log = new ImportLogger.ImportLog(msg);
                importlogs.add(log);
            }

        }

        return false;
    }

    /**
     * Resolves a period number to a bd_period id. The calpolicy of the org and cost account
     * control entry gives the period type, and the number is matched within that type. Unlike the
     * two-argument overload, it does not require the entry to be enabled, and any step that finds
     * nothing returns null.
     */
    private Long getPeriodId(Long orgId, Long costaccountId, JSONObject period) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter costaccountFilter = new QFilter("entry.costaccount", "=", costaccountId);
        DynamicObject dyn = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.calpolicy calpolicy", new QFilter[]{orgFilter, costaccountFilter});
        if (dyn == null) {
            return null;
        } else {
            DynamicObject calpolicy = QueryServiceHelper.queryOne("cal_bd_calpolicy", "periodtype", new QFilter[]{new QFilter("id", "=", dyn.getLong("calpolicy"))});
            if (calpolicy == null) {
                return null;
            } else {
                QFilter qFilter = new QFilter("periodtype", "=", calpolicy.getLong("periodtype"));
                qFilter.and(new QFilter("number", "=", period.get("number")));
                DynamicObject result = QueryServiceHelper.queryOne("bd_period", "id", qFilter.toArray());
                return result == null ? null : result.getLong("id");
            }
        }
    }

    /**
     * Returns the currentperiod of the enabled control entry for the org and cost account, and
     * treats a missing entry, a null id or a zero id as no period by returning null.
     */
    private Long getPeriodId(Long orgId, Long costAccountId) {
        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
        QFilter isInitFilter = new QFilter("entry.isenabled", "=", '1');
        DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod", new QFilter[]{qfOrg, qfCostAccount, isInitFilter});
        if (res != null) {
            Long currentperiod = res.getLong("currentperiod");
            if (currentperiod != null && currentperiod != 0L) {
                return currentperiod;
            }
        }

        return null;
    }

}
