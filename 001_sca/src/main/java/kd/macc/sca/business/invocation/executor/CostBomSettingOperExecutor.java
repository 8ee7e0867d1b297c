/*
 * Refreshes cost BOMs for each applicable organization when the operation key is the BOM refresh
 * one. Otherwise it returns true without acting. The organization list and the executor's
 * permission on cad_bomsetting are checked first. If a check fails, it writes a failure log entry
 * and returns false. Each organization then runs under a distributed lock. Because the lock id is
 * built the same way as in the BOM synchronization executor, a refresh and a synchronization of
 * one organization cannot overlap. Whichever run finds the lock taken skips that organization.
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
 * 刷新成本BOM【成本BOM设置单】定时任务
 */
public class CostBomSettingOperExecutor implements Executor {
	private static final Log logger = LogFactory.getLog(CostObjectOperExecutor.class);

	private String operKey;

	public CostBomSettingOperExecutor(String operKey) {
		this.operKey = operKey;
	}

	@Override
	public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
		if (EntityOperEnum.OPER_REFRESHBOM.getValue().equals(operKey)) {
			// 刷新成本BOM【成本BOM设置单】
			// 引入成功数量
			int sum = 0;
			boolean hasFail = false;
			// 核算组织、成本账薄、执行人
			List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
			// 校验是否设置适用组织，校验不通过直接返回false
			if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
				ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),
						"cad_bomsetting", operKey, FAIL);
				return false;
			}
			// 校验是否有操作权限，校验不通过直接返回false
			boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(),
					autoExecSchemeDTO.getAppnum(), "cad_bomsetting", "47156aff000000ac");
			if (!hasPerm) {
				ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),
						"cad_bomsetting", operKey, NO_PERM);
				return false;
			}

			List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<SchemeLogSubDetail>(10);

			// 核算组织列表
			List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
			for (Long orgId : orgList) {
				// orgId 为空则跳过
				if (CadEmptyUtils.isEmpty(orgId)) {
					continue;
				}
				// 服务分布式锁，与成本BOM同步共用锁标识
				String lockId = "CostBomOperExecutor" + orgId;
				// 构建一个锁
				DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-成本BOM自动同步锁", "CostBomOperExecutor_0","macc-sca-form", new Object[0]));
				try {
					// tryLock returns at once. A taken lock skips the organization without adding
					// to the count or marking a failure.
					boolean isLocked = lock.tryLock();
					// 未/加锁成功，继续执行下一组织
					if (!isLocked) {
						continue;
					}

					// 刷新成本BOM返回刷新成功条数
					int result = CostBomRouteRefreshHelper.refreshBom(orgId);
					// Negative results are left out of the total and the sub-details, and they are
					// not treated as failures. For example, results 2, -1 and 4 report 6.
					if (result >= 0) {
						sum += result;
						schemeLogSubDetail.add(new SchemeLogSubDetail(orgId, 0L, 0L, result));

					}
				} catch (Exception e) {
					// A failure in one org is logged and marks the scheme result as failed, and
					// the loop continues with the next org.
					logger.error(e);
					hasFail = true;
				} finally {
					// This runs on the continue path too, so the lock is closed even when tryLock
					// failed.
					if (lock != null) {
						lock.close();
					}
				}
				
			}
			// Recorded as failed when any org failed, else as success even when every org was
			// skipped. The message shows the summed refresh count.
			ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, hasFail ? SchemeExecuteResultEnum.FAIL.getValue() : SchemeExecuteResultEnum.SUCCESS.getValue(),
					"cad_bomsetting", operKey, String.format(SUCCESSIMPORTER, sum), schemeLogSubDetail);
			return !hasFail;
		}

		return true;
	}

}
