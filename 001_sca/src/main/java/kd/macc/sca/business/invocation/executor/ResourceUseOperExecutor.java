/*
 * Runs the scheduled system import of resource usage for each organization in an auto-execution
 * scheme, and does so only when the executor was built with the system-import operation key.
 * execute first checks the scheme's org/account/user rows and the executor's permission. It then
 * maps each organization to its cost centers and, under a per-organization distributed lock, calls
 * ResourceUseServiceHelper.importResourceUse once per cost center. Successful quantities are
 * summed per org for a message to that org's users, and across all orgs for the scheme log, with
 * one sub-detail row per imported center.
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
import kd.macc.cad.servicehelper.ResourceUseServiceHelper;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description: 资源耗用量[导入操作]执行器
 */
public class ResourceUseOperExecutor implements Executor {

	// 日志对象
	private Log logger = LogFactory.getLog(ResourceUseOperExecutor.class);

	// 实体操作标识
	private String operKey;

	/**
	 * 默认构造方法
	 * 
	 * @param operKey
	 *            实体操作标识
	 */
	public ResourceUseOperExecutor(String operKey) {
		this.operKey = operKey;
	}

	/**
	 * 实现方法，用来实现具体的业务操作代码
	 * 
	 * @param autoExecSchemeDTO
	 * @return 是否执行成功
	 */
	@Override
	public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {

		// 只处理导入操作
		if (!EntityOperEnum.OPER_SYSIMPORT.getValue().equals(operKey)) {
			// Any other operation key returns false without writing a scheme log entry.
			return false;
		}

		// 初始化引入总条数
		int sum = 0;
		boolean hasFail = false;
		// 创建执行日志子表DTO集合
		List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<SchemeLogSubDetail>(10);

		// 业务组织+核算账簿+用户DTO集合
		List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
		// A null or empty org/account/user list logs a failure entry and stops before the
		// permission check is made.
		if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
			ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),
					"sca_resourceuse", operKey, FAIL);
			return false;
		}

		// 1.校验执行人是否有权限，如无权限阻断执行并记录日志
		boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(),
				autoExecSchemeDTO.getAppnum(), "sca_resourceuse",
				"47156aff000000ac");
		if (!hasPerm) {
			ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),
					"sca_resourceuse", operKey, NO_PERM);
			return false;
		}

		// 2.获得组织id集合
		List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);

		// 3.获取（组织-成本中心集合）的map
		Map<Long, List<Object>> orgAndSysImportCostCostCenterMap = ScaAutoExecShemeHelper.getOrgAndSysImportCostCostCenterMap(orgList, autoExecSchemeDTO.getAppnum(), "resourceusetype",
				"OBJECTRULE");

		// 4.循环（组织-成本中心集合）
		for (Map.Entry<Long, List<Object>> entry : orgAndSysImportCostCostCenterMap.entrySet()) {
			// Orgs with no cost centers are skipped, so they take no lock, add no log row and get
			// no message.
			if (kd.bos.orm.util.CollectionUtils.isEmpty(entry.getValue())) {
				continue;
			}

			// 4.2 根据组织 和 接收人查询 接收人ID
			List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrg(entry.getKey(), orgCostAccountUserList);
			// sucQty counts only this org's successful imports, while orgFail records whether any
			// of its centers threw.
			Integer sucQty = 0;
			boolean orgFail = false;

			// The lock key is the class name plus the org id, so two runs for the same org cannot
			// import at once while different orgs proceed independently.
			String lockId = "ResourceUseOperExecutor" + entry.getKey();
			DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-资源耗用量自动归集锁", "ResourceUseOperExecutor_0", "macc-sca-form"));
			try {
				// 方案级别前校验进行锁控制,避免匹操作
				boolean isLocked = lock.tryLock();
				// If the lock is held elsewhere, the whole org is skipped: the finally block still
				// closes the lock, and continue bypasses the success message below.
				if (!isLocked) {
					continue;
				}
				for (Object costcenter : entry.getValue()) {
					logger.info("自动执行-资源耗用量归集覆盖引入-成本中心：" + costcenter);
					try {
						// Each center is imported on its own with a singleton list, so one
						// center's exception does not stop the rest. The cast assumes the map
						// values are Long ids.
						Map<String, String> res = ResourceUseServiceHelper.importResourceUse(null, entry.getKey(),
								Collections.singletonList((Long) costcenter), null, autoExecSchemeDTO.getAppnum());
						logger.info("资源耗用量归集返回值：" + res.toString());
						// Only a type of "success" (any case) adds to the totals, and a missing
						// successQty counts as 0. For example, type SUCCESS with successQty "12"
						// adds 12 to both sum and sucQty.
						boolean isSuccess = "success".equalsIgnoreCase(res.get("type"));
						Integer successQty = Integer.parseInt(res.get("successQty") != null ? res.get("successQty") : "0");
						if (isSuccess) {
							sum += successQty;
							sucQty += successQty;
						}
						// The sub-detail row is added even for a non-success result, carrying its
						// reported quantity; a null center is recorded as id 0.
						schemeLogSubDetail.add(new SchemeLogSubDetail(entry.getKey(),
								Long.valueOf(costcenter == null ? "0" : costcenter.toString()), 0L, successQty));
					} catch (Exception e) {
						logger.error("自动执行-资源耗用量归集覆盖引入(入口)：" + e);
						logger.error(e);
						// A failed center sends its org no success message and marks the scheme
						// result as failed.
						orgFail = true;
						hasFail = true;
					}

				}
			} catch (Exception e) {
				// Errors raised outside the per-center catch, such as from tryLock, are only
				// logged and set neither orgFail nor hasFail.
				logger.error("自动执行-资源耗用量归集覆盖引入(入口)：" + e);
				logger.error(e);
			} finally {
				if (lock != null) {
					lock.close();
				}
			}
			// The success message goes out only when no center of this org threw and the org has
			// at least one recipient.
			if (!orgFail && !userIds.isEmpty()) {
				SendMessageHelper.sendMCMessage(userIds, String.format(ResManager
						.loadKDString("资源耗用量归集执行成功，引入数据%s条。", "ResourceUseOperExecutor_1", "macc-sca-form"), sucQty));
			}
		}
		// This reports FAIL and returns false when any center threw, and SUCCESS otherwise, even if
		// every org was skipped for its lock.
		ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, hasFail ? SchemeExecuteResultEnum.FAIL.getValue() : SchemeExecuteResultEnum.SUCCESS.getValue(),
				"sca_resourceuse", operKey,
				String.format(SUCCESSIMPORTER, sum), schemeLogSubDetail);
		return !hasFail;
	}

}
