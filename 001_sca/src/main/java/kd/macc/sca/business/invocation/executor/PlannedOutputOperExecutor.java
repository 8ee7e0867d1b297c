/*
 * Runs the planned-output system import step of an auto-execution scheme, one organisation at a
 * time. execute returns false at once for any operation other than system import, and logs a
 * failure when the scheme has no pairs or the executor lacks permission. For each organisation
 * with cost centres it takes a distributed lock, imports planned output one cost centre at a time
 * through PlannedOutputServiceHelper, totals the imported counts and sends a message to the org's
 * users. A single final scheme log entry carries the total and one sub detail for each cost centre
 * processed.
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
import kd.macc.cad.servicehelper.PlannedOutputServiceHelper;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 计划生产数量自动归集
 *
 *
 */
public class PlannedOutputOperExecutor implements Executor {

	private Log logger = LogFactory.getLog(PlannedOutputOperExecutor.class);

	/**
	 * Only the system import key makes execute do any work.
	 */
	private String operKey;

	public PlannedOutputOperExecutor(String operKey) {
		this.operKey = operKey;
	}

	@Override
	public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
		// Any other operation returns false without writing a log entry.
		if (!EntityOperEnum.OPER_SYSIMPORT.getValue().equals(operKey)) {
			return false;
		}
		int sum = 0;
		boolean hasFail = false;
		List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
		List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
		if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
			ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "cad_plannedoutputbill", operKey, FAIL);
			return false;
		}

		boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(),
				"cad_plannedoutputbill", "47156aff000000ac");
		if(!hasPerm){
			ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "cad_plannedoutputbill", operKey, NO_PERM);
			return false;
		}

		// Only the organisation column is used; the cost centres come from each organisation, and
		// cost accounts play no part.
		List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
		Map<Long, List<Object>>  orgCostCenterMap = ScaAutoExecShemeHelper.getOrgCostCenterMap(orgList);
		for (Map.Entry<Long, List<Object>> orgCostCenter : orgCostCenterMap.entrySet()) {
			List<Object> costCenters = orgCostCenter.getValue();
			if(CollectionUtils.isEmpty(costCenters)){
				continue;
			}
			List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrg(orgCostCenter.getKey(), orgCostAccountUserList);
			Integer sucQty = 0;
			// One lock per organisation; if another run holds it, this org is skipped with no
			// import, no sub detail and no message, and the skip does not count as a failure.
			String lockId = "PlannedOutputOperExecutor" + orgCostCenter.getKey();
			DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-计划生产数量自动归集锁", "PlannedOutputOperExecutor_0", "macc-sca-form"));

			try {
				boolean isLocked = lock.tryLock();
				if (!isLocked) {
					continue;
				}

				for(Object costCenterId : costCenters) {
					// Each cost centre is imported in its own call, passing the app number and
					// null for the other arguments.
					Map<String, String> resultInfo = (Map) PlannedOutputServiceHelper
							.importPlannedOut(orgCostCenter.getKey(), Collections.singletonList(Long.parseLong(costCenterId.toString())),null,null,
									autoExecSchemeDTO.getAppnum(),null);
					// A missing successQty counts as 0, and a non-numeric one throws into the
					// catch below.
					Integer successQty = Integer.parseInt(resultInfo.get("successQty") != null ? resultInfo.get("successQty") : "0");
					if (resultInfo != null) {
						// Only positive counts add to the totals: results 3, 0 and -1 give sucQty
						// 3, while all three counts go into the sub details.
						if (successQty > 0) {
							sum = sum + successQty;
							sucQty = sucQty + successQty;
						}
					}
					schemeLogSubDetail.add(new SchemeLogSubDetail(orgCostCenter.getKey(), Long.valueOf(costCenterId.toString()), 0L, successQty));
				}
			} catch (Exception e) {
				// A failure stops the remaining cost centres of this org, sends its users no
				// message and marks the scheme result as failed. The next org is still processed.
				logger.error(e);
				hasFail = true;
				continue;
			}finally {
				if (lock != null) {
					lock.close();
				}
			}

			// Sent once per organisation, after the lock is released, with that org's total.
			if(!userIds.isEmpty()) {
				SendMessageHelper.sendMCMessage(userIds, String.format(ResManager.loadKDString("计划产量归集执行成功，引入数据%s条。", "PlannedOutputOperExecutor_1", "macc-sca-form"), sucQty));
			}
		}

		// The result is logged once with the total: FAIL if any org failed, else SUCCESS, even if
		// some orgs were skipped.
		ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, hasFail ? SchemeExecuteResultEnum.FAIL.getValue() : SchemeExecuteResultEnum.SUCCESS.getValue(), "cad_plannedoutputbill", operKey, String.format(SUCCESSIMPORTER, sum), schemeLogSubDetail);
		return !hasFail;
	}
}
