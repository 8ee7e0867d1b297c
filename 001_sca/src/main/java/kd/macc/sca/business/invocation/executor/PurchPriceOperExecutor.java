/*
 * Generates cost adjustments from purchase settlement price differences for each organisation and
 * cost account pair of an auto-execution scheme. Only the import operation does any work; any
 * other key returns true without logging. For import, execute checks the pair list and the
 * executor's permission, then takes a distributed lock for each pair and calls
 * PurchPriceDiffImportHelper.syncCostAdjust, adding non-negative results to the total. Failures
 * are logged for each pair and the loop continues, and one final log entry reports the total and
 * the run's result.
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
import kd.macc.sca.common.helper.PurchPriceDiffImportHelper;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 采购结算价差生成成本调整单
 *
 *
 */
public class PurchPriceOperExecutor implements Executor {

	private static final Log logger = LogFactory.getLog(CostObjectOperExecutor.class);

	/**
	 * Selects the branch: only the import key runs the synchronisation.
	 */
	private String operKey;

	/**
	 * Used only for the final log entry; the failure, permission and per-pair entries are written
	 * against sca_mfgfeealloc.
	 */
	private String entityName;

	public PurchPriceOperExecutor(String entityName, String operKey) {
		this.operKey = operKey;
		this.entityName = entityName;
	}

	@Override
	public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
		if(EntityOperEnum.OPER_IMPORT.getValue().equals(operKey)) {
			int sum = 0;
			boolean hasFail = false;
			List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
			List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
			// With no org and cost account pairs there is nothing to synchronise, so the scheme is
			// logged as failed.
			if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
				ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "sca_mfgfeealloc", operKey, FAIL);
				return false;
			}

			boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(),
					"sca_mfgfeealloc", "80513208000000ac");
			if(!hasPerm){
				ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "sca_mfgfeealloc", operKey, NO_PERM);
				return false;
			}

			List<Long>  orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
			List<Long>  costAccountList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 1);
			// Cost accounts grouped by organisation for the app; an org with none is skipped.
			Map<Long, List<Long>>  orgCostAccountMap = ScaAutoExecShemeHelper.getOrgCostAccountMap(orgList, costAccountList, autoExecSchemeDTO.getAppnum());
			for (Map.Entry<Long, List<Long>> orgCostAccount : orgCostAccountMap.entrySet()) {
				List<Long> costAccounts = orgCostAccount.getValue();
				if(CollectionUtils.isEmpty(costAccounts)){
					continue;
				}

				for (Long costAccount : costAccounts) {
					// The names are looked up before the lock so the catch block can put them in
					// its message; a lookup that throws is outside the try and leaves execute.
					String orgName = ScaAutoExecShemeHelper.getNameById("bos_org", orgCostAccount.getKey());
					String costCountName = ScaAutoExecShemeHelper.getNameById("cal_bd_costaccount", costAccount);
					// One lock per org and cost account; a pair locked elsewhere is skipped with
					// no log entry and is not counted as failed.
					String lockId = "PurchPriceOperExecutor" + orgCostAccount.getKey() + costAccount;
					DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-成本调整单自动同步锁","PurchPriceOperExecutor_0", "macc-sca-form"));
					try {
						boolean isLocked = lock.tryLock();
						if (!isLocked) {
							continue;
						}

						// A negative result is not counted, is not recorded as a sub detail and
						// does not mark the run as failed: results 4, -1 and 0 give a total of 4
						// and two sub details.
						int result = PurchPriceDiffImportHelper.syncCostAdjust(orgCostAccount.getKey(), costAccount);
						if(result >= 0) {
							sum = sum + result;
							schemeLogSubDetail.add(new SchemeLogSubDetail(orgCostAccount.getKey(), costAccount, 0L, result));
						}
					} catch (Exception e) {
						// A failing pair adds its own log entry and marks the scheme result as
						// failed, and the loop moves on to the next pair.
						String detail = String.format(ResManager.loadKDString("核算组织【%1$s】成本账簿【%2$s】自动分配失败。", "PurchPriceOperExecutor_2", "macc-sca-form"), orgName, costCountName);
						ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, "sca_mfgfeealloc", operKey, detail);
						logger.error(e);
						hasFail = true;
					}finally {
						if (lock != null) {
							lock.close();
						}
					}
				}
			}

			// The run is logged as failed when some pairs failed, and as successful otherwise.
			ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, hasFail ? SchemeExecuteResultEnum.FAIL.getValue() : SchemeExecuteResultEnum.SUCCESS.getValue(), entityName, operKey, String.format(SUCCESSIMPORTER, sum), schemeLogSubDetail);
			return !hasFail;
		}
		// Operations other than import report success without doing or logging anything.
		return true;
	}
}
