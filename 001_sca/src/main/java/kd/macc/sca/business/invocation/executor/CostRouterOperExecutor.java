/*
 * Syncs process routes from PDM for each accounting org of a scheduled scheme and writes one
 * scheme log entry with the total synced. execute acts only on the route operation key. It then
 * needs a non-empty org list and the executor's permission on cad_router; if either check fails,
 * it logs FAIL and returns false. Each org runs under its own distributed lock and gets a sub
 * detail when its result is non-negative.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.helper.CostRouterImportHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 *
 * @Description PDM路线定时更新执行器
 */
public class CostRouterOperExecutor implements Executor {
    private static final Log logger = LogFactory.getLog(CostObjectOperExecutor.class);
    /**
     * Chosen by the caller; execute does nothing unless it equals the route operation key.
     */
    private String operKey;


    public CostRouterOperExecutor(String operKey) {

        this.operKey = operKey;
    }
    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        // Running total over all orgs, put into the final log text; for example, org results 3 and
        // 5 give 8.
        int sum = 0;
        boolean hasFail = false;

        // With any other key nothing is logged and true is returned, because hasFail stays false.
        if(EntityOperEnum.OPER_ROUTER.getValue().equals(operKey)){
            List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
            if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
                ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "cad_router", operKey, FAIL);
                return false;
            }
            boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(), "cad_router", "47156aff000000ac");
            if (!hasPerm) {
                ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "cad_router", operKey, NO_PERM);
                return false;
            }

            List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
            // Reduces the org/cost-account/user rows to the orgs to process; empty org ids are
            // skipped below.
            List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList,0);
            for (Long orgId : orgList) {
                if (CadEmptyUtils.isEmpty(orgId)) {
                    continue;
                }
                // Keyed per org, so while another run holds the same org, this run skips it rather
                // than syncing twice.
                String lockId = "CostRouterOperExecutor" +orgId;
                DLock lock = DLock.create(lockId,
                        ResManager.loadKDString("自动执行-成本工艺路线自动同步锁", "CostRouterOperExecutor_0", "macc-sca-form", new Object[0]));
                try {
                    boolean isLocked = lock.tryLock();
                    // A held lock skips the org without marking failure, and the finally block
                    // still closes the lock.
                    if (!isLocked) {
                        continue;
                    }
                    // sum引入数+ sys-总共引入多少数据
                    int result = CostRouterImportHelper.syncPdmProcessRoute(orgId);
                    // Negative results are neither summed nor given a sub detail, and they do not
                    // mark the run as failed.
                    if (result>=0){
                        sum += result;
                        schemeLogSubDetail.add(new SchemeLogSubDetail(orgId, 0L, 0L, result));
                    }
                } catch (Exception e) {
                    // A failure for one org is logged; the remaining orgs still run and the
                    // scheme is reported as failed.
                    logger.error(e);
                    hasFail = true;
                } finally {
                    if (lock != null) {
                        lock.close();
                    }
                }
            }
            // One entry sums up the run: FAIL if any org threw, otherwise SUCCESS, with the total
            // formatted into the message.
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, hasFail ? SchemeExecuteResultEnum.FAIL.getValue() : SchemeExecuteResultEnum.SUCCESS.getValue(), "cad_router", operKey, String.format(SUCCESSIMPORTER, sum),schemeLogSubDetail);
        }
        return !hasFail;
    }
}
