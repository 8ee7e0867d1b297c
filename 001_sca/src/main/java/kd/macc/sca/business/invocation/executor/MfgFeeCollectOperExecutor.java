/*
 * Runs the system import of manufacturing fee collection bills for each organization and cost
 * account in a scheme, and only for the system-import operation key. After the pair list and
 * permission checks, it builds the organization-to-cost-account map. For each pair it then takes a
 * distributed lock, reads the cost account's current period, gathers the organization's enabled
 * cost centers and calls the bill import helper. Import counts feed a running total, per-pair sub
 * details and a message to the pair's users. Any thrown exception sets a flag that decides both
 * the final log status and the return value.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

public class MfgFeeCollectOperExecutor implements Executor {
    private Log logger = LogFactory.getLog(MfgFeeCollectOperExecutor.class);
    /**
     * Entity number used for the permission check and every log entry; operKey must equal the
     * system-import key for any work to happen.
     */
    private String entityName;
    private String operKey;

    public MfgFeeCollectOperExecutor(String entityName, String operKey) {
        this.entityName = entityName;
        this.operKey = operKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        //制造费用归集 仅仅执行系统自动导入功能
        if (!EntityOperEnum.OPER_SYSIMPORT.getValue().equals(operKey)) {
            // No log entry is written for a rejected operation key; the caller only sees false.
            return false;
        }

        int sum = 0;
        // Set by any pair that throws; it is never cleared, so one failure anywhere makes the
        // whole run report failure.
        boolean hasFail = false;
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), entityName, operKey, FAIL);
            return false;
        }
        //-检查用户操作权限
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(), entityName, "47156aff000000ac");
        // Without the permission the scheme logs failure and returns false, so no organization is
        // processed.
        if (!hasPerm) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), entityName, operKey, NO_PERM);
            return false;
        }
        //-取出需要办理导入的组织、成本账簿
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
        List<Long> costAccountList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 1);
        Map<Long, List<Long>> orgCostAccountMap = ScaAutoExecShemeHelper.getOrgCostAccountMap(orgList, costAccountList, autoExecSchemeDTO.getAppnum());
        //-逐组织处理，单据日期取当前归集期间
        //-调用制造费用单据引入接口
        for (Map.Entry<Long, List<Long>> orgCostAccount : orgCostAccountMap.entrySet()) {
            List<Long> costAccounts = orgCostAccount.getValue();
            if (CollectionUtils.isEmpty(costAccounts)) {
                continue;
            }
            for (Long costAccount : costAccounts) {
                List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrgCostAccount(orgCostAccount.getKey(), costAccount, orgCostAccountUserList);
                // Stays 0 unless the import reports a positive count, so a pair that imported
                // nothing is messaged with 0.
                Integer sucQty = 0;
                // Ids are joined directly after the prefix; for example, organization 100 and cost
                // account 200 give MfgFeeCollectOperExecutor100200.
                String lockId = "MfgFeeCollectOperExecutor" + orgCostAccount.getKey() + costAccount;
                DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-制造费用自动归集锁", "MfgFeeCollectOperExecutor_0", "macc-sca-form"));
                try {
                    boolean isLocked = lock.tryLock();
                    // A busy lock skips the pair without setting hasFail, so a run where every
                    // pair was locked elsewhere still ends as success.
                    if (!isLocked) {
                        continue;
                    }
                    // Carries appnum plus one entry per returned row, keyed by the cost account id
                    // as a string and mapped to its current period; a later row with the same
                    // account overwrites an earlier one.
                    Map<String, Object> paramMap = new HashMap<>(16);
                    paramMap.put("appnum", autoExecSchemeDTO.getAppnum());
                    long orgId = orgCostAccount.getKey();
                    // The singleton set limits both the control query and the import to this one
                    // cost account.
                    Set<Long> costAccountSet = Collections.singleton(costAccount);
                    QFilter sysOrgQF = new QFilter("org", "=", orgId);
                    QFilter costAccountQF = new QFilter("entry.costaccount", "in", costAccountSet);
                    DynamicObjectCollection res = QueryServiceHelper.query("cal_sysctrlentity", "id, entry.costaccount AS costaccount, entry.currentperiod AS currentperiod", new QFilter[]{sysOrgQF, costAccountQF});
                    // When no control row matches, paramMap holds only appnum, and the import
                    // receives no current period for the account.
                    if (!CadEmptyUtils.isEmpty(res)) {
                        for (DynamicObject costAccountDy : res) {
                            // 成本账簿当前期间
                            paramMap.put(costAccountDy.getString("costaccount"), costAccountDy.get("currentperiod"));
                        }
                    }
                    QFilter qFilter = new QFilter("accountorg", "=", orgId);
                    // Only cost centers of this accounting organization with status C and enabled
                    // set are passed to the import.
                    qFilter.and("status", "=", "C");
                    qFilter.and("enable", "=", true);
                    List<Object> costCenterIdList = QueryServiceHelper.queryPrimaryKeys("bos_costcenter", qFilter.toArray(), null, -1);
                    // 制费归集表头成本中心默认为0
                    costCenterIdList.add(0L);
                    ExecuteResult executeResult = MfgfeeBillImportHelper.importMfgFeeBillBySys(orgId, costAccountSet, costCenterIdList, paramMap);
                    // Only positive counts raise the total and the message count, but the sub
                    // detail below records the raw count, so a pair with zero imports still gets a
                    // row.
                    if (executeResult.getSuccessQty() > 0) {
                        sum += executeResult.getSuccessQty();
                        sucQty = executeResult.getSuccessQty();
                    }
                    schemeLogSubDetail.add(new SchemeLogSubDetail(orgCostAccount.getKey(), 0L, costAccount, executeResult.getSuccessQty()));
                } catch (Exception e) {
                    // A failure is logged, adds no sub detail row, sends no message and marks
                    // the scheme result as failed.
                    logger.error(e);
                    hasFail = true;
                    continue;
                } finally {
                    if (null != lock) {
                        lock.close();
                    }
                }
                // Not reached when the lock was busy or the import failed, since continue skips it.
                if (!userIds.isEmpty()) {
                    SendMessageHelper.sendMCMessage(userIds, String.format(ResManager.loadKDString("制造费用归集执行成功，引入数据%s条。", "MfgFeeCollectOperExecutor_1", "macc-sca-form"), sucQty));
                }
            }
        }
        // The result is FAIL when any pair threw, and SUCCESS otherwise, even when pairs were skipped.
        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, hasFail ? SchemeExecuteResultEnum.FAIL.getValue() : SchemeExecuteResultEnum.SUCCESS.getValue(), entityName, operKey,
                String.format(SUCCESSIMPORTER, sum), schemeLogSubDetail);
        // Returns false exactly when at least one pair threw, matching the FAIL status just
        // logged.
        return !hasFail;
    }
}
