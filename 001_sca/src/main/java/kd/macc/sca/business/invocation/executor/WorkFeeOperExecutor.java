/*
 * Runs the scheduled import of work-hours fees for each organization and cost account in an
 * auto-execution scheme. execute validates the org/account/user rows and the executor's
 * permission, builds an organization-to-cost-account map, and resolves each organization's cost
 * centers from a data rule. Then, per cost account and under a distributed lock, it calls the
 * importWorkHoursFee service through executeInvoke for that account's current period, but only for
 * the eca app with the import operation key. The first import exception writes a failure detail
 * and returns false at once; otherwise a success log is written.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description: 工时费用[引入操作]执行器
 */
public class WorkFeeOperExecutor implements Executor {

	// 日志对象
	private Log logger = LogFactory.getLog(WorkFeeOperExecutor.class);

	// 实体ID
	private String entityName;

	// 实体操作标识
	private String operKey;

	/**
	 * 默认构造方法
	 * 
	 * @param entityName 实体ID
	 * @param operKey    实体操作标识
	 */
	public WorkFeeOperExecutor(String entityName, String operKey) {
		this.entityName = entityName;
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
		// 业务组织+核算账簿+用户DTO集合
		List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
		// No operation-key filter happens here; the key only decides later whether the import runs
		// and which log text is written.
		if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
			ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),
					entityName, operKey, FAIL);
			return false;
		}

		// 1.校验执行人是否有权限，如无权限阻断执行并记录日志
		boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(),
				autoExecSchemeDTO.getAppnum(), entityName, "80513208000000ac");
		if (!hasPerm) {
			ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),
					entityName, operKey, NO_PERM);
			return false;
		}

		// 初始化引入总条数
		int sum = 0;
		// 创建执行日志子表DTO集合
		List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<SchemeLogSubDetail>(10);

		// 2.获得组织id集合
		List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
		// 3.获得核算账簿id集合
		List<Long> costAccountIds = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 1);

		// 4.获取（组织-核算账簿集合）的map
		Map<Long, List<Long>> orgCostAccountMap = ScaAutoExecShemeHelper.getOrgCostAccountMap(orgList, costAccountIds,
				autoExecSchemeDTO.getAppnum());

		// 遍历每一个组织ID
		for (Map.Entry<Long, List<Long>> orgCostAccount : orgCostAccountMap.entrySet()) {
			List<Long> costAccounts = orgCostAccount.getValue();
			// Orgs with no cost accounts are skipped before the cost-center lookup.
			if (CollectionUtils.isEmpty(costAccounts)) {
				continue;
			}
			// Cost centers come from the current request user's data rule for eca_workhoursfee,
			// not from the scheme executor, and are scoped to this one org. The same list is
			// reused for every cost account of the org.
			Set<Long> costCenterIdList = ImportServiceHelper.getDyDataRuleCostCenter(
					RequestContext.get().getCurrUserId(), autoExecSchemeDTO.getAppnum(), "eca_workhoursfee",
					"4730fc9f000003ae", Collections.singletonList(orgCostAccount.getKey()));
			// The set is copied into a list because executeInvoke takes a List of cost-center ids.
			List<Long> costCenterIds = new ArrayList<>(costCenterIdList.size());
			costCenterIdList.forEach(costCenterId -> costCenterIds.add(costCenterId));
			// 5.循环核算账簿，去执行导入或归集
			for (Long costAccount : costAccounts) {
				// 5.1 获取核算账簿当前期间
				DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccount);

				// 5.2 根据组织ID，核算账簿， 接收人查询接收人id集合
				List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrgCostAccount(orgCostAccount.getKey(),
						costAccount, orgCostAccountUserList);
				// sucQty holds only this account's quantity; it is assigned rather than added,
				// since each account is imported once.
				Integer sucQty = 0;

				// The key joins the org and account ids with no separator; for example, org 12 and
				// account 34 give WorkFeeOperExecutor1234.
				String lockId = "WorkFeeOperExecutor" + orgCostAccount.getKey() + costAccount;
				DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-工时费用归集锁", "WorkFeeOperExecutor_0", "macc-sca-form"));
				try {
					// 方案级别前校验进行锁控制,避免匹操作
					boolean isLocked = lock.tryLock();
					// A busy lock skips this account: finally still closes the lock, and continue
					// bypasses the message below.
					if (!isLocked) {
						continue;
					}
					// 5.3 仅在eca应用且为引入操作时调用工时费用引入
					if ("eca".equals(autoExecSchemeDTO.getAppnum())
							&& EntityOperEnum.OPER_IMPORT.getValue().equals(operKey)) {
						try {
							// currentPeriod.getLong is read inside this try, so a null period and
							// a service error both land in the catch below.
							Map<String, String> resultInfo = this.executeInvoke(orgCostAccount.getKey(), costAccount,
									currentPeriod.getLong("id"), costCenterIds, autoExecSchemeDTO.getAppnum());

							// A missing successQty counts as 0. For example, "8" adds 8 to sum and
							// sets sucQty to 8, and the row is added whatever else the service
							// returned.
							Integer successQty = resultInfo.get("successQty") != null
									? Integer.valueOf(resultInfo.get("successQty"))
									: 0;
							sum += successQty;
							sucQty = successQty;
							schemeLogSubDetail.add(
									new SchemeLogSubDetail(orgCostAccount.getKey(), 0L, costAccount, successQty));
						} catch (Exception e) {
							String detail = String.format(ResManager.loadKDString("核算组织【%s】引入数据失败。",
									"WorkFeeOperExecutor_1", "macc-sca-form"),
									ScaAutoExecShemeHelper.getNameById("bos_org", orgCostAccount.getKey()));
							// The detail names the org through its bos_org name and passes null as
							// the result value. The return then abandons all remaining accounts
							// and orgs; finally still closes the lock, but no scheme-wide success
							// log is written.
							ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, entityName, operKey,
									detail);
							logger.error(e);
							return false;
						}
					}
				} catch (Exception e) {
					// Exceptions outside the import call, such as from tryLock, are only logged,
					// and the loop goes on to the message and the next account.
					logger.error(e);
				} finally {
					if (lock != null) {
						lock.close();
					}
				}
				// The message is sent whenever the account has recipients, including when the
				// import did not run because the app or key did not match; in that case the count
				// is 0.
				if (!userIds.isEmpty()) {
					SendMessageHelper.sendMCMessage(userIds, String.format(ResManager
							.loadKDString("工时费用归集执行成功，数据%s条。", "WorkFeeOperExecutor_2", "macc-sca-form"), sucQty));
				}
			}
		}

		// The import key logs the summed total together with the sub-detail rows, while any other
		// key logs the plain success text.
		if (EntityOperEnum.OPER_IMPORT.getValue().equals(operKey)) {
			// 6.生成执行日志
			ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(),
					entityName, operKey, String.format(SUCCESSIMPORTER, sum), schemeLogSubDetail);
		} else {
			// 6.执行成功，生成执行日志
			ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(),
					entityName, operKey, SUCCESS);
		}

		return true;
	}

	/**
	 * 调用工时费用服务引入数据，返回结果中包含successQty
	 *
	 * @param key 组织ID
	 * @param costAccount 核算账簿ID
	 * @param id 当前期间ID
	 * @param costCenterIds 成本中心ID集合
	 * @param appNum 应用编码
	 * @return 引入结果
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String> executeInvoke(Long key, Long costAccount, long id, List<Long> costCenterIds,
			String appNum) {
		// Invokes WorkHoursFeeService.importWorkHoursFee, routed by "macc" and "eca", with org,
		// account, period, cost centers, app code and a trailing null. The unchecked cast assumes
		// a String-to-String map comes back.
		Map<String, String> resultInfo = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "eca",
				"WorkHoursFeeService", "importWorkHoursFee", new Object[] { key, costAccount, id, costCenterIds, appNum,
						null });
		return resultInfo;
	}

}
