/*
 * Finds the cost accounting system for a financial accounting organization. Only enabled systems
 * that have standard costing turned on are considered.
 */
package kd.macc.sca.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DiffHelper {

	/**
	 *根据财务核算组织查询成本核算体系，返回成本核算体系id
	 *未找到或找到多个时返回0
	 */
	public static Long getCostAccountByAccoutOrg(Long accountOrgId) {
		// 成本核算体系过滤条件
		QFilter accountorgQF = new QFilter("calorg", "=", accountOrgId);
		QFilter enablestdtQF = new QFilter("enablestandardcost", "=", Boolean.TRUE);
		QFilter enableQF = new QFilter("enable", "=", "1");
		String orderby = " number ASC";
		DynamicObjectCollection result = QueryServiceHelper.query("cal_bd_costaccount", "id, name",
				new QFilter[] { accountorgQF, enablestdtQF, enableQF }, orderby);
		// Ordering by number does not pick among matches. Two or more matches return 0, the same
		// as no match, so 0 means there was no unique match.
		if (result == null || result.size() == 0 || result.size() > 1) {
			return 0L;
		}
		DynamicObject costaccount = result.get(0);
		return costaccount.getLong("id");
	}

}
