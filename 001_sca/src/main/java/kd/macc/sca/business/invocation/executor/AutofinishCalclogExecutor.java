/*
 * Groups the scheme's organization and cost-account rows by organization. It then runs the
 * automatic finish calculation once per organization with that organization's account ids and logs
 * each result. It always returns true, so the chain goes on whatever the calculation reports.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.servicehelper.CostCalcServiceHelper;

public class AutofinishCalclogExecutor implements Executor {
	private static final Log logger = LogFactory.getLog(AutofinishCalclogExecutor.class);

	private String operKey;

	private String entityName;

	public AutofinishCalclogExecutor(String entityName, String operKey) {
		this.operKey = operKey;
		this.entityName = entityName;
	}

	@Override
	public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
		Map<Long, Set<Long>> orgAccountMap = new HashMap<>();

		List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
		if (orgCostAccountUserList != null && !orgCostAccountUserList.isEmpty()) {
			orgCostAccountUserList.forEach(temp -> {
				// Index 0 is the organization and index 1 the account. A null or non-positive
				// account is dropped, but the organization keeps its entry. Example: rows [1,10],
				// [1,0] and [2,null] give 1→{10} and 2→{}, so organization 2 is calculated with an
				// empty list.
				Set<Long> account = orgAccountMap.computeIfAbsent(temp[0], t -> new HashSet<>());
				if (temp[1] != null && temp[1] > 0) {
					account.add(temp[1]);
				}
			});

		}
		String result;
		for (Map.Entry<Long, Set<Long>> entry : orgAccountMap.entrySet()) {
			result = CostCalcServiceHelper.autoFinishCalc(entry.getKey(), new ArrayList<>(entry.getValue()), operKey);

			logger.info("自动完工结算-操作类型：{}，核算组织id：{}，成本账薄：{}，计算结果：{}", operKey, entry.getKey(),
					entry.getValue(), result);
		}

		return true;
	}

}
