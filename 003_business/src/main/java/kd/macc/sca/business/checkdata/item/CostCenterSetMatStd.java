/*
 * Reports production cost centers that have no shared-material allocation standard, and standard
 * rows that are not in status "C". It queries the enabled cost centers, then the material
 * standards of the current app that cover those centers. Missing centers are found by set
 * difference. Each unapproved standard row is reported separately. Every exception carries object
 * id 0 and entity sca_matallocstd.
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
import kd.macc.sca.business.checkdata.CheckDataParam;
import kd.macc.sca.business.checkdata.ExceptionObj;

/**
 * 检测成本中心是否设置共耗材料分配标准
 * 
 * 1、成本中心业务职责为生产成本中心，且可用，没有设置共耗材料分配标准；
 * 2、成本中心设置了材料分配标准，但标准状态不是已审核；
 */
@Deprecated
public class CostCenterSetMatStd extends DataEntityDataCheck implements IDataCheck {

	/**
	 * 成本中心是否设置共耗材料分配标准
	 */
	@Override
	public List<ExceptionObj> collectExceptionObj(CheckDataParam param) {
		List<ExceptionObj> list = new ArrayList<ExceptionObj>(16);
		// 成本中心：生产制造（生产成本）业标和可用的成本中心
		QFilter qfOrgDuty = new QFilter("orgduty.id", QCP.equals, 4);
		QFilter qfEnable = new QFilter("enable", QCP.equals, "1");
		DynamicObjectCollection costCenter = QueryServiceHelper.query("bos_costcenter", "id,name"
				, new QFilter[]{qfOrgDuty, qfEnable});
		// If no center qualifies, nothing can be reported, and the standard query is skipped.
		if (costCenter.size() == 0) {
			return list;
		}

		Set<Long> costCenterIds = new HashSet<Long>(16);
		costCenter.forEach(p -> {costCenterIds.add(p.getLong("id"));});
		// 查询材料分配标准
		QFilter qfCostCenter = new QFilter("allocentry.costcenter", QCP.in, costCenterIds);
		// Only standards of the current app number are considered. A center that has a standard
		// only under another app is reported as missing.
		QFilter qfAppNum = new QFilter("appnum", QCP.equals, param.getAppNum());
		String selectFields = "billno,billstatus"
				+ ",allocentry.costcenter.id AS costcenterid,allocentry.costcenter.name AS costcentername";
		DynamicObjectCollection matAllocStd = QueryServiceHelper.query("sca_matallocstd"
				, selectFields, new QFilter[] {qfAppNum, qfCostCenter});
		// 收集没有设置分配标准的成本中心
		ExceptionObj exceObj = null;
		String tip1 = ResManager.loadKDString("成本中心：%s 没有设置共耗材料分配标准。", "CostCenterSetMatStd_0"
				, "macc-sca-business");
		String tip2 = ResManager.loadKDString("成本中心ID：%s", "CostCenterSetMatStd_1"
				, "macc-sca-business");
		Set<Long> costIds = new HashSet<Long>(16);
		// Standards of any status count as present here. An unaudited standard therefore does not
		// make its center "missing"; it is reported by the second loop instead.
		matAllocStd.forEach(p -> {costIds.add(p.getLong("costcenterid"));});
		for (DynamicObject center : costCenter) {
			if (!costIds.contains(center.getLong("id"))) {
				// 成本中心：%s 没有设置共耗材料分配标准。
				exceObj = new ExceptionObj(0L, "sca_matallocstd");
				exceObj.setDescription(String.format(tip1, center.getString("name")));
				exceObj.setExtralInfo(String.format(tip2, center.getString("id")));
				list.add(exceObj);
			}
		}
		// 材料分配标准存在，但状态不等于已审核的情况
		String billStatus = "";
		String tip3 = ResManager.loadKDString("单据编号：%1$s 成本中心：%2$s 没有审核。", "CostCenterSetMatStd_2"
				, "macc-sca-business");
		String tip4 = ResManager.loadKDString("单据状态：%s", "CostCenterSetMatStd_3"
				, "macc-sca-business");
		// The query returns one row per allocation entry. A bill that covers three centers and is
		// not at "C" produces three exceptions, one per center name.
		for (DynamicObject matStd : matAllocStd) {
			billStatus = matStd.getString("billstatus");
			if (!"C".equals(billStatus)) {
				// 单据编号：%1$s 成本中心：%2$s 没有审核。
				exceObj = new ExceptionObj(0L, "sca_matallocstd");
				exceObj.setDescription(String.format(tip3
						, matStd.getString("billno"), matStd.getString("costcentername")));
				exceObj.setExtralInfo(String.format(tip4, billStatus));
				list.add(exceObj);
			}
		}
		return list;
	}
}
