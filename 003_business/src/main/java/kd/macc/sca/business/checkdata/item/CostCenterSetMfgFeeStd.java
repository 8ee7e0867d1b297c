/*
 * Reports enabled cost centers with org duty 4 or 5 under enabled accounting orgs that have no
 * shared-fee allocation standard, and standards that are not in status "C". The standard entity
 * depends on the app number: "aca" reads aca_mfgfeeallocstd and every other app reads
 * sca_mfgfeeallocstdnew. Exceptions name that same entity. Missing centers are found by comparing
 * the queried centers with the centers named on the standards, and each unapproved standard row is
 * reported.
 */
package kd.macc.sca.business.checkdata.item;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.sca.business.checkdata.CheckDataParam;
import kd.macc.sca.business.checkdata.ExceptionObj;

/**
 * 检测是否成本中心设置共耗费用分配标准（只检测生产制造和费用中心）
 * 
 * 1、成本中心业务职责为生产成本中心（或费用分摊中心），且可用，没有设置共耗费用分配标准；
 * 2、成本中心设置了制造费用分配标准（或费用标准），但标准状态不是已审核；
 */
public class CostCenterSetMfgFeeStd extends DataEntityDataCheck implements IDataCheck {

	/**
	 * 成本中心是否设置共耗费用分配标准
	 */
	@Override
	public List<ExceptionObj> collectExceptionObj(CheckDataParam param) {
		List<ExceptionObj> list = new ArrayList<ExceptionObj>(16);
		// 成本中心：生产成本中心（或费用分摊中心），且可用的成本中心
		QFilter qfOrgDuty = new QFilter("orgduty", QCP.in, new Long[] {4L, 5L});
		// 会计组织为已启用的核算组织
		QFilter qfAccountOrg = new QFilter("accountorg", QCP.in, StartCostHelper.getEnabledOrg(param.getAppNum()));
		QFilter qfEnable = new QFilter("enable", QCP.equals, "1");
		DynamicObjectCollection costCenter = QueryServiceHelper.query("bos_costcenter", "id,name"
				, new QFilter[] {qfAccountOrg, qfEnable, qfOrgDuty});
		// With no qualifying centers the standard query is skipped and the list stays empty.
		if (costCenter.size() == 0) {
			return list;
		}

		Set<Long> costCenterIds = new HashSet<Long>(16);
		costCenter.forEach(p -> {costCenterIds.add(p.getLong("id"));});
		// 查询共耗费用分配标准
		QFilter qfCostCenter = new QFilter("costcenter", QCP.in, costCenterIds);
		String selectFields = "billno,billstatus"
				+ ",costcenter.id AS costcenterid,costcenter.name AS costcentername";
		String entityName = "aca".equals(param.getAppNum()) ? "aca_mfgfeeallocstd" : "sca_mfgfeeallocstdnew";
		DynamicObjectCollection mfgFeeAllocStd = QueryServiceHelper.query(entityName
				, selectFields, new QFilter[]{qfCostCenter});
		Set<Long> centerIds = new HashSet<Long>(16);
		mfgFeeAllocStd.forEach(p -> {centerIds.add(p.getLong("costcenterid"));});
		// 存在未指定成本中心的分配标准时直接返回
		if (centerIds.contains(0L)) {
			return list;
		}
		// 收集没有设置分配标准的成本中心
		ExceptionObj exceObj = null;
		String tip1 = ResManager.loadKDString("成本中心：%s 没有设置共耗材料分配标准。", "CostCenterSetMfgFeeStd_0"
				, "macc-sca-business");
		String tip2 = ResManager.loadKDString("成本中心ID：%s", "CostCenterSetMfgFeeStd_1"
				, "macc-sca-business");
		for (DynamicObject center : costCenter) {
			// Standards of any status count as set. A center whose only standard is unapproved is
			// reported only by the loop below.
			if (!centerIds.contains(center.getLong("id"))) {
				exceObj = new ExceptionObj(0L, entityName);
				exceObj.setDescription(String.format(tip1, center.getString("name")));
				exceObj.setExtralInfo(String.format(tip2, center.getString("id")));
				list.add(exceObj);
			}
		}
		// 共耗费用分配标准存在，但状态不等于已审核的情况
		String billStatus = "";
		String tip3 = ResManager.loadKDString("单据编号：%1$s 成本中心：%2$s 没有审核。", "CostCenterSetMfgFeeStd_2"
				, "macc-sca-business");
		String tip4 = ResManager.loadKDString("单据状态：%s", "CostCenterSetMfgFeeStd_3"
				, "macc-sca-business");
		// Each standard row whose status is anything but "C", including empty, produces its own
		// exception with the bill number, the center name and the raw status.
		for (DynamicObject mfgStd : mfgFeeAllocStd) {
			billStatus = mfgStd.getString("billstatus");
			if (!"C".equals(billStatus)) {
				// 单据编号：%1$s 成本中心：%2$s 没有审核。
				exceObj = new ExceptionObj(0L, entityName);
				exceObj.setDescription(String.format(tip3
						, mfgStd.getString("billno"), mfgStd.getString("costcentername")));
				exceObj.setExtralInfo(String.format(tip4, billStatus));
				list.add(exceObj);
			}
		}
		return list;
	}
}
