/*
 * Reports production orders that started booking this month but have no cost object generated from
 * them. The check runs only when an enabled accounting org has a cost-object rule of source type
 * "PB". It collects the bill numbers of matching orders in the production orgs of those orgs. It
 * then removes the numbers that appear as srcbillnumber on "PB" cost objects booked since the
 * month start. Each number that remains becomes one exception.
 */
package kd.macc.sca.business.checkdata.item;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.sca.business.checkdata.CheckDataParam;
import kd.macc.sca.business.checkdata.ExceptionObj;

/**
 * 生产工单是否下达未生成对应的成本核算对象
 */
public class CostObjectAndMfgOrder extends DataEntityDataCheck implements IDataCheck {

	/**
	 * 生产工单是否下达未生成对应的成本核算对象
	 */
	@Override
	public List<ExceptionObj> collectExceptionObj(CheckDataParam param) {
		List<ExceptionObj> list = new ArrayList<ExceptionObj>(16);
		// 取启用的核算组织
		Set<Long> orgIds = StartCostHelper.getEnabledOrg(param.getAppNum());
		if (orgIds.size() == 0) {
			return list;
		}
		// 只取是按生产工单生成的成本核算对象
		QFilter qfSoType = new QFilter("sotype", QCP.equals, "PB");
		QFilter qfOrg = new QFilter("accountorg", QCP.in, orgIds);
		// Without a "PB" rule no cost objects are generated from orders, so every order would be
		// reported; the check returns an empty list instead.
		if (!QueryServiceHelper.exists("cad_costobjectrule", new QFilter[] {qfSoType, qfOrg})) {
			return list;
		}
		// 取本月起开工且任务状态不为A的生产工单的单据编号
		Date date = getFirstDayDateOfMonth(param.getExecuteDate());
		QFilter qfTransTime = new QFilter("treeentryentity.beginbookdate", QCP.large_than_or_equals, date);
		// Orders with task status "A" are left out. Both filters apply to tree entries, so one
		// order can return several rows.
		QFilter qfPlanStatus = new QFilter("treeentryentity.taskstatus", "!=", "A");
		// An order's org is a production org: take the production orgs of the enabled accounting orgs.
		Set<Long> manuOrgIds = new HashSet<Long>(16);
		orgIds.forEach(orgId -> {manuOrgIds.addAll(OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, true));});
		QFilter qfMfgOrg = new QFilter("org", QCP.in, manuOrgIds);
		DynamicObjectCollection mfgOrder = QueryServiceHelper.query("pom_mftorder", "billno"
				, new QFilter[] {qfTransTime, qfPlanStatus, qfMfgOrg});
		if (mfgOrder.size() == 0) {
			return list;
		}
		Set<String> billNos = new HashSet<String>();
		// The set removes duplicate bill numbers, so each order is reported once however many of
		// its entries matched.
		mfgOrder.forEach(p -> {billNos.add(p.getString("billno"));});
		// 取对应的单据编号生成的成本核算对象
		QFilter qfCreateTime = new QFilter("bookdate", QCP.large_than_or_equals, date);
		QFilter qfSrcBillNumber = new QFilter("srcbillnumber", QCP.in, billNos);
		DynamicObjectCollection costObject = QueryServiceHelper.query("cad_costobject", "srcbillnumber"
				, new QFilter[] {qfCreateTime, qfSrcBillNumber, qfSoType});
		Set<String> existsBillNos = new HashSet<String>(16);
		costObject.forEach(p -> {existsBillNos.add(p.getString("srcbillnumber"));});
		String tip1 = ResManager.loadKDString("生产工单：", "CostObjectAndMfgOrder_0"
				, "macc-sca-business");
		String tip2 = ResManager.loadKDString("没有生成对应的成本核算对象。", "CostObjectAndMfgOrder_1"
				, "macc-sca-business");
		ExceptionObj exceObj = null;
		for (String billNo : billNos) {
			// 存在表示已经生成了，否则缺的就是没有生成的
			if (existsBillNos.size() > 0 && existsBillNos.contains(billNo)) {
				continue;
			}
			exceObj = new ExceptionObj(0L, "cad_costobject");
			// Only the description is set; the object id is 0 and the bill number appears only in
			// the text.
			exceObj.setDescription(tip1 + billNo + tip2);
			list.add(exceObj);
		}
		return list;
	}
}
