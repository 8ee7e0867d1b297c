/*
 * Runs the scheduled automatic allocation of manufacturing-fee allocation records, but only when
 * the operation key is the allocation key. After checking the pair list and the executor's
 * permission, it builds an organization-to-cost-account map. For each pair it takes a distributed
 * lock, queries the records still open for automatic allocation and runs the "donothing" operation
 * on them. Successful primary keys feed a running total and per-pair sub details, which go into
 * one success log entry. A pair that throws writes its own detail line, and the loop moves on to
 * the next pair.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.ScaAllocEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description : 制造费用分配
 */
public class MfgFeeAllocExecutor implements Executor {
    private static final Log logger = LogFactory.getLog(CostObjectOperExecutor.class);
    /**
     * Fixed at construction; execute compares it with the allocation key and passes it into every
     * log entry.
     */
    private String operKey;

    public MfgFeeAllocExecutor(String operKey) {
        this.operKey = operKey;
    }

    /**
     * 执行定时计划
     */
    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        // Any other operation key skips all work and falls through to return true without writing
        // a log entry.
        if (EntityOperEnum.OPER_ALLOC.getValue().equals(operKey)) {
            int sum = 0;
            // One sub detail is added per pair whose operation finished; 10 is only the initial
            // capacity.
            List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
            List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
            // A null or empty pair list fails the whole scheme before the permission check or any
            // lock.
            if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
                ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "sca_mfgfeealloc", operKey, FAIL);
                return false;
            }
            //-检查用户操作权限
            boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(), "sca_mfgfeealloc", "80513208000000ac");
            // The permission is checked once for the scheme's executor against the whole entity,
            // not per organization; without it the scheme logs failure and returns false.
            if (!hasPerm) {
                ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "sca_mfgfeealloc", operKey, NO_PERM);
                return false;
            }
            //-取出需要操作的组织、成本账簿
            List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
            // Index 0 of each pair array supplies the organizations and index 1 the cost accounts;
            // the map built from them drives both loops below.
            List<Long> costAccountList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 1);
            Map<Long, List<Long>> orgCostAccountMap = ScaAutoExecShemeHelper.getOrgCostAccountMap(orgList, costAccountList, autoExecSchemeDTO.getAppnum());
            //根据组织、成本账簿循环执行分配
            for (Map.Entry<Long, List<Long>> orgCostAccount : orgCostAccountMap.entrySet()) {
                List<Long> costAccounts = orgCostAccount.getValue();
                // An organization with no cost accounts is skipped silently and adds no sub
                // detail.
                if (CollectionUtils.isEmpty(costAccounts)) {
                    continue;
                }
                for (Long costAccount : costAccounts) {
                    // Both names are looked up before locking so the catch block can put them into
                    // its failure message.
                    String orgName = ScaAutoExecShemeHelper.getNameById("bos_org", orgCostAccount.getKey());
                    String costCountName = ScaAutoExecShemeHelper.getNameById("cal_bd_costaccount", costAccount);
                    // Organization and cost account ids are joined directly after the prefix; for
                    // example, organization 100 and cost account 200 give the key
                    // MatAllocOperExecutor100200.
                    String lockId = "MatAllocOperExecutor" + orgCostAccount.getKey() + costAccount;
                    DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-制造费用自动分配锁", "MfgFeeAllocExecutor_0", "macc-sca-form"));
                    try {
                        // tryLock does not wait. When another run holds the same pair, the pair is
                        // skipped with no log line or sub detail, and finally still closes the
                        // lock.
                        boolean isLocked = lock.tryLock();
                        if (!isLocked) {
                            continue;
                        }
                        //根据组织、成本账簿取出要进行分配的记录
                        List<Object> ids = getToAllocIds(orgCostAccount.getKey(), costAccount);
                        //根据id调用分配操作
                        OperationResult operationResult = OperationServiceHelper.executeOperate("donothing", "sca_mfgfeealloc", ids.toArray(), OperateOption.create());
                        sum += operationResult.getSuccessPkIds().size();
                        schemeLogSubDetail.add(new SchemeLogSubDetail(orgCostAccount.getKey(), 0L, costAccount, operationResult.getSuccessPkIds().size()));
                    } catch (Exception e) {
                        // The detail entry is written with a null result value; the loop
                        // continues, and the scheme still ends with the success entry and returns
                        // true.
                        String detail = String.format(ResManager.loadKDString("核算组织【%1$s】成本账簿【%2$s】自动分配失败。", "MfgFeeAllocExecutor_2", "macc-sca-form"), orgName, costCountName);
                        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, "sca_mfgfeealloc", operKey, detail);
                        logger.error(e);
                    } finally {
                        if (null != lock) {
                            lock.close();
                        }
                    }
                }
            }
            // Written once after all pairs, even when every pair was skipped or failed, carrying
            // the total and all collected sub details.
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(), "sca_mfgfeealloc", operKey,
                    String.format(SUCCESSIMPORTER, sum), schemeLogSubDetail);
        }
        return true;
    }

    /**
     * 获取待分配的制造费用分配记录ID
     */
    private List<Object> getToAllocIds(Long orgId, Long cosAccount) {
        // Selects records of this organization and cost account whose allocation status is not
        // confirmed, use type is not direct and allocation type is not manual; the list is empty
        // when nothing matches.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        //成本账簿
        orgFilter.and(new QFilter("costaccount", "=", cosAccount));
        //未确认分配
        orgFilter.and(new QFilter("allocstatus", "!=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue()));
        //非直接费用
        orgFilter.and(new QFilter("usetype", "!=", ScaAllocEnum.USETYPE_DRIECT.getValue()));
        //非手动分配
        orgFilter.and(new QFilter("alloctype", "!=", ScaAllocEnum.ALLOCTYPE_MANUAL.getValue()));
        // Only the id column is read, and each raw id value is kept as an Object so the list can
        // be passed directly as the operation's primary key array.
        return QueryServiceHelper.query("sca_mfgfeealloc", "id", new QFilter[]{orgFilter}).stream().map(e -> e.get("id")).collect(Collectors.toList());
    }
}
