/*
 * Refreshes cost process routes for each accounting org of a scheduled scheme and writes one
 * scheme log entry with the total refreshed. execute acts only on the refresh-route key. It then
 * needs a non-empty org list and the executor's permission on cad_routersetting; if either is
 * missing, it logs FAIL and returns false. Orgs run one by one under a distributed lock, and each
 * non-negative result adds to the total and to a per-org sub detail.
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
import kd.macc.cad.common.helper.CostBomRouteRefreshHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 *
 * @Description 工艺路线定时刷新执行器
 */
public class CostRouterSettingOperExecutor implements Executor {

    private static final Log logger = LogFactory.getLog(CostObjectOperExecutor.class);
    /**
     * Set by the caller; it must equal the refresh-route key for execute to do any work.
     */
    private String operKey;


    public CostRouterSettingOperExecutor(String operKey) {

        this.operKey = operKey;
    }
    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        // Total refreshed across orgs; for example, results 2 and 4 give 6 in the final message.
        int sum = 0;
        boolean hasFail = false;

        // Any other key writes no log entry and returns true, since hasFail is never set.
        if(EntityOperEnum.OPER_REFRESHROUTE.getValue().equals(operKey)){

            List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
            if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
                ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "cad_routersetting", operKey, FAIL);
                return false;
            }
            boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(), "cad_routersetting", "47156aff000000ac");
            if (!hasPerm) {
                ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "cad_routersetting", operKey, NO_PERM);
                return false;
            }

            List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
            List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList,0);
            for (Long orgId : orgList) {
                if (CadEmptyUtils.isEmpty(orgId)) {
                    continue;
                }
                // Uses the same lock prefix and description as the PDM route sync, so for one org
                // that sync and this refresh contend for the same lock, and whichever comes second
                // skips the org.
                String lockId = "CostRouterOperExecutor" +orgId;
                DLock lock = DLock.create(lockId,
                        ResManager.loadKDString("自动执行-成本工艺路线自动同步锁", "CostRouterOperExecutor_0", "macc-sca-form", new Object[0]));
                try {
                    boolean isLocked = lock.tryLock();
                    // The org is skipped with no failure flag; the lock is still closed in
                    // finally.
                    if (!isLocked) {
                        continue;
                    }
                    // sum引入数+ sys-总共引入多少数据
                    int result = CostBomRouteRefreshHelper.refreshRoute(orgId);
                    // A negative result adds nothing to the total or the sub details and does not
                    // count as a failure.
                    if (result>=0){
                        sum += result;
                        schemeLogSubDetail.add(new SchemeLogSubDetail(orgId, 0L, 0L, result));
                    }
                } catch (Exception e) {
                    // Per-org errors are logged; the loop goes on and the final entry is FAIL,
                    // with the sum covering only orgs that completed.
                    logger.error(e);
                    hasFail = true;
                } finally {
                    if (lock != null) {
                        lock.close();
                    }
                }
            }
            // FAIL if any org threw, otherwise SUCCESS, even when orgs were skipped for a held
            // lock.
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, hasFail ? SchemeExecuteResultEnum.FAIL.getValue() : SchemeExecuteResultEnum.SUCCESS.getValue(), "cad_routersetting", operKey, String.format(SUCCESSIMPORTER, sum),schemeLogSubDetail);
        }
        return !hasFail;
    }
}
