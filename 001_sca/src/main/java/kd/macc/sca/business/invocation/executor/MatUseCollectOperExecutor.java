/*
 * Runs the in-system import of material usage collection for each targeted organization, one cost
 * center at a time. execute acts only for the system-import operation and needs a non-empty target
 * list and a specific permission. It then asks the helper, for each organization, for the cost
 * centers whose collection way is INNERSYSIMPORT. Each organization runs under its own distributed
 * lock, and each cost center is imported through MatUseServiceHelper. Counts feed a per-org
 * message, per-cost-center sub-details and a final log that fails if any organization threw.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.servicehelper.MatUseServiceHelper;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

public class MatUseCollectOperExecutor implements Executor {

    private Log logger = LogFactory.getLog(MatUseCollectOperExecutor.class);

    private String operKey;
    private String entityName;

    public MatUseCollectOperExecutor(String entityName, String operKey) {
        this.entityName = entityName;
        this.operKey = operKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        // Any other operation key returns false without writing a log.
        if (!EntityOperEnum.OPER_SYSIMPORT.getValue().equals(this.operKey)) {
            return false;
        }
        int sum = 0;
        // Once any organization throws, hasError stays set, which makes the final log FAIL and the
        // return value false, while the remaining organizations still run.
        boolean hasError = false;
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), this.entityName, this.operKey, FAIL);
            return false;
        }
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(), this.entityName, "47156aff000000ac");
        if (!hasPerm) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), this.entityName, this.operKey, NO_PERM);
            return false;
        }
        // 核算组织
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
        Map<Long, List<Object>> orgAndSysImportCostCenterMap =
            ScaAutoExecShemeHelper.getOrgAndSysImportCostCostCenterMap(orgList, autoExecSchemeDTO.getAppnum(), "matcollectway", "INNERSYSIMPORT");
        for (Map.Entry<Long, List<Object>> orgAndCc : orgAndSysImportCostCenterMap.entrySet()) {
            if (CollectionUtils.isEmpty(orgAndCc.getValue())) {
                continue;
            }
            // 接收消息人
            List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrg(orgAndCc.getKey(), orgCostAccountUserList);
            Integer sucQty = 0;
            // 单据锁
            String lockId = "MatUseCollectOperExecutor" + orgAndCc.getKey();
            // The lock key is the class name plus the org id, so two runs never import the same
            // org at once; if the lock is held elsewhere, the org is skipped with no message or
            // log.
            DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-材料耗用量自动归集锁", "MatUseCollectOperExecutor_0", "macc-sca-form"));
            try {
                boolean isLocked = lock.tryLock();
                if (!isLocked) {
                    continue;
                }
                for (Object costCenter : orgAndCc.getValue()) {
                    logger.info("自动执行-材料耗用归集覆盖引入-成本中心：" + costCenter);
                    // Each call imports a single cost center, whose id is parsed from the object's
                    // string form.
                    Map<String, String> resultInfo =
                        MatUseServiceHelper.importMatUse(null, orgAndCc.getKey(), Collections.singletonList(Long.parseLong(costCenter.toString())), null, autoExecSchemeDTO.getAppnum(), this.entityName);
                    // A missing successQty counts as 0, and only positive counts are added; for
                    // example, counts 5 and 0 for two centers give a message of 5, yet both
                    // centers still get a sub-detail entry.
                    Integer successQty = Integer.parseInt(resultInfo.get("successQty") != null ? resultInfo.get("successQty") : "0");
                    if (resultInfo != null && successQty > 0) {
                        sum += successQty;
                        sucQty += successQty;
                    }
                    schemeLogSubDetail.add(new SchemeLogSubDetail(orgAndCc.getKey(), costCenter == null ? 0L : Long.parseLong(costCenter.toString()), 0L, successQty));
                }
            } catch (Exception e) {
                // A failure in any cost center abandons the rest of that org, skips its message
                // through continue and marks the run failed; the lock is still closed in finally.
                logger.error("自动执行-材料耗用归集覆盖引入(入口)：" + e);
                logger.error(e);
                hasError = true;
                continue;
            } finally {
                if (lock != null) {
                    lock.close();
                }
            }
            if (!userIds.isEmpty()) {
                SendMessageHelper.sendMCMessage(userIds, String.format(ResManager.loadKDString("材料耗用归集执行成功，引入数据%s条。", "MatUseCollectOperExecutor_1", "macc-sca-form"), sucQty));
            }
        }
        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, hasError ? SchemeExecuteResultEnum.FAIL.getValue() : SchemeExecuteResultEnum.SUCCESS.getValue(), this.entityName, this.operKey,
            String.format(SUCCESSIMPORTER, sum), schemeLogSubDetail);
        return !hasError;
    }
}
