/*
 * Scheduled executor for in-cost-center allocation, bound at construction to an entity number and
 * an operation key. It validates the pair list and the executor's permission, then walks each
 * organization and cost account under a per-pair distributed lock, sending the pair's users a
 * message with the count held in sucQty. The final log entry depends on the operation key: the
 * import key gets a summary with the total and sub details, and any other key gets a plain success
 * entry.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description : 成本中心内分配自动执行
 */
public class MfgFeeCcoOperExecutor implements Executor {
    private Log logger = LogFactory.getLog(MfgFeeCcoOperExecutor.class);
    /**
     * Entity number used for the permission check and for every log entry this executor writes.
     */
    private String entityName;
    private String operKey;

    public MfgFeeCcoOperExecutor(String entityName, String operKey) {
        this.entityName = entityName;
        this.operKey = operKey;
    }

    /**
     * 执行定时计划
     */
    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {

        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        // A null or empty pair list logs failure against the entity and returns false before any
        // permission check.
        if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), entityName, operKey, FAIL);
            return false;
        }
        //-检查用户操作权限
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(), entityName, "80513208000000ac");
        // Without the specific permission on this entity, the scheme logs failure and returns
        // false, so no lock is taken.
        if (!hasPerm) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), entityName, operKey, NO_PERM);
            return false;
        }
        int sum = 0;
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
        List<Long> costAccountIds = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 1);
        Map<Long, List<Long>> orgCostAccountMap = ScaAutoExecShemeHelper.getOrgCostAccountMap(orgList, costAccountIds, autoExecSchemeDTO.getAppnum());
        //按照组织+成本账簿的方式循环处理
        for (Map.Entry<Long, List<Long>> orgCostAccount : orgCostAccountMap.entrySet()) {
            List<Long> costAccounts = orgCostAccount.getValue();
            if (CollectionUtils.isEmpty(costAccounts)) {
                continue;
            }
            for (Long costAccount : costAccounts) {
                //----获取要发消息的用户ID
                List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrgCostAccount(orgCostAccount.getKey(), costAccount, orgCostAccountUserList);
                Integer sucQty = 0;
                // Joins prefix and ids directly; for example, organization 100 and cost account
                // 200 give MfgFeeCcoOperExecutor100200.
                String lockId = "MfgFeeCcoOperExecutor" + orgCostAccount.getKey() + costAccount;
                DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-成本中心内分配锁", "MfgFeeCcoOperExecutor_0", "macc-sca-form"));
                try {
                    boolean isLocked = lock.tryLock();
                    if (!isLocked) {
                        // A busy lock skips this pair with continue, so it sends no message, while
                        // finally still closes the lock.
                        continue;
                    }
                    if ("eca".equals(autoExecSchemeDTO.getAppnum()) && EntityOperEnum.OPER_IMPORT.getValue().equals(operKey)) {


                    }
                } catch (Exception e) {
                    // Exceptions are only logged; unlike a busy lock, control falls through to the
                    // message step after finally.
                    logger.error(e);
                } finally {
                    if (null != lock) {
                        lock.close();
                    }
                }
                //----发消息
                if (!userIds.isEmpty()) {
                    SendMessageHelper.sendMCMessage(userIds, String.format(ResManager.loadKDString("成本中心内分配执行成功，数据%s条。", "MfgFeeCcoOperExecutor_2", "macc-sca-form"), sucQty));
                }
            }
        }
        //记录执行结果，自动执行为不同的调用命令，决定是否生成结果详情
        if (EntityOperEnum.OPER_IMPORT.getValue().equals(operKey)) {
            // For the import key the summary uses the total and sub details gathered in the loop;
            // the method returns true either way once the loop ends.
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(), entityName, operKey,
                    String.format(SUCCESSIMPORTER, sum), schemeLogSubDetail);
        } else {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(), entityName, operKey, SUCCESS);
        }
        return true;
    }
}
