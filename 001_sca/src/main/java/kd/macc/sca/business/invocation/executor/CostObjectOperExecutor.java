/*
 * Imports cost objects for each applicable organization when the operation key is the
 * system-import one. Unlike the BOM executors, any other key returns false and stops the chain.
 * After the organization-list and permission checks, each organization is locked and its cost
 * centers are resolved. importCostObject is then called once per cost center, and each reported
 * successQty is added to both a per-organization count and an overall total. An organization that
 * finishes without error has its executor users messaged with its own count. The scheme log gets
 * one entry with the overall total, plus one sub-detail per cost center.
 */
package kd.macc.sca.business.invocation.executor;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.servicehelper.CostObjectServiceHelper;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

public class CostObjectOperExecutor implements Executor {

	private Log logger = LogFactory.getLog(CostObjectOperExecutor.class);

	private String operKey;

	public CostObjectOperExecutor(String operKey) {
		this.operKey = operKey;
	}

	@Override
	public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
		if (!EntityOperEnum.OPER_SYSIMPORT.getValue().equals(operKey)) {
			return false;
		}
		String appId = autoExecSchemeDTO.getAppnum();

		// 引入成功数量
		int sum = 0;
		boolean hasFail = false;
		// 核算组织、成本账薄、执行人
		List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
		// 校验是否设置适用组织，校验不通过直接返回false
		if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
			ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),
					"cad_costobject", operKey, FAIL);
			return false;
		}
		// 校验是否有操作权限，校验不通过直接返回false
		boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(),
				autoExecSchemeDTO.getAppnum(), "cad_costobject", "47156aff000000ac");
		if (!hasPerm) {
			ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),
					"cad_costobject", operKey, NO_PERM);
			return false;
		}

		List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<SchemeLogSubDetail>(10);

		// 核算组织列表
		List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
		for (Long orgId : orgList) {
			// 执行人列表
			List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrg(orgId, orgCostAccountUserList);
			// 执行人信息发送成功信息
			Integer sucQty = 0;
			// 使用分布式锁
			// 成本核算对象自动归集锁
			String lockId = "CostObjectOperExecutor" + orgId;
			// 构建一个锁
			DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-成本核算对象自动归集锁", "CostObjectOperExecutor_0","macc-sca-form", new Object[0]));
			try {
				boolean isLocked = lock.tryLock();
				//未/加锁成功，继续执行下一组织
				if(!isLocked) {
					// A taken lock skips the organization without marking failure. Its users get
					// no message because continue jumps past the send.
					continue;
				}
				
				// 引入成本核算对象
				if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
					// 根据核算组织id获取生产组织Id
					List<Long> manuOrgIds = OrgHelper.getProOrgsByOrgEntity(orgId, "cad_costobject",
							autoExecSchemeDTO.getAppnum());
					for (Long manuOrgId : manuOrgIds) {
						// 根据生产组织获取成本中心Id（去掉没有成本核算对象的成本中心）
						List<Long> manuOrgIdList = Lists.newArrayList(manuOrgId);
						Set<Long> ccIds = OrgHelper.getCenterIdsByManuOrgIds(orgId, manuOrgIdList, appId);
						for (Long costCenterId : ccIds) {
							// Each call imports for one cost center, and the returned Map is read
							// as string values.
							Map<String, String> resultInfo = (Map) CostObjectServiceHelper.importCostObject(null, orgId,
									Collections.singletonList(Long.parseLong(costCenterId.toString())),
									manuOrgIdList, appId, null);
							logger.info("成本核算对象自动归集返回值：" + resultInfo.toString());

							// A missing successQty counts as 0. A non-numeric value makes parseInt
							// throw, and the catch then marks the organization as failed. Example:
							// cost centers reporting "4" and "0" add 4 to both counts.
							Integer successQty = Integer
									.parseInt(resultInfo.get("successQty") != null ? resultInfo.get("successQty") : "0");
							if (resultInfo != null && successQty > 0) {

								sum += successQty;
								sucQty += successQty;

							}
							// A sub-detail is added for every cost center, even one with zero
							// imports.
							schemeLogSubDetail.add(new SchemeLogSubDetail(orgId,
									costCenterId == null ? Long.valueOf("0") : Long.valueOf(costCenterId.toString()),
									0L, successQty));

						}
					}
				} else {
					// 根据核算组织Id获取成本中心Id（去掉没有成本核算对象的成本中心）
					List<Long> ccIds = OrgHelper.getCostCentersByOrg(orgId);
					for (Long costCenterId : ccIds) {
						// 引入成本核算对象
						Map<String, String> resultInfo = (Map) CostObjectServiceHelper.importCostObject(null, orgId,
								Collections.singletonList(Long.parseLong(costCenterId.toString())), null, appId, null);
						logger.info("成本核算对象自动归集返回值：" + resultInfo.toString());
						Integer successQty = Integer
								.parseInt(resultInfo.get("successQty") != null ? resultInfo.get("successQty") : "0");
						if (resultInfo != null && successQty > 0) {

							sum += successQty;
							sucQty += successQty;
						}
						schemeLogSubDetail.add(new SchemeLogSubDetail(orgId,
								Long.valueOf(costCenterId == null ? "0" : costCenterId.toString()), 0L,
								successQty));
					}
				}
			} catch (Exception e) {
				// The org's users get no message and the scheme result is marked as failed.
				logger.error(e);
				hasFail = true;
				continue;
			} finally {
				if (lock != null) {
					lock.close();
				}
			}
			// The message carries sucQty, which is this organization's count, not the overall sum.
			// An organization with no executor users sends nothing.
			if (!userIds.isEmpty()) {
				SendMessageHelper.sendMCMessage(userIds, String.format(
						ResManager.loadKDString("成本核算对象归集执行成功，引入数据%s条。", "CostObjectOperExecutor_1", "macc-sca-form", new Object[0]), sucQty));
			}
		}
		// Recorded as failed when any org failed part way, and as success otherwise, even when
		// every org was skipped.
		ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, hasFail ? SchemeExecuteResultEnum.FAIL.getValue() : SchemeExecuteResultEnum.SUCCESS.getValue(),
				"cad_costobject", operKey, String.format(SUCCESSIMPORTER, sum), schemeLogSubDetail);
		return !hasFail;
	}

}
