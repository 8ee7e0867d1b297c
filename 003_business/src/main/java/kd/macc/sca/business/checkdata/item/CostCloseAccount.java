/*
 * Reports cost accounts whose inventory close date lies before the start of the period that
 * contains the first day of the execution month. Each account is linked to data in four steps: its
 * period type comes from the enabled system-control entries, and its period comes from bd_period.
 * Its close date is found through the accounting system that pairs the account's calsystem and
 * calorg to an owner org, then through that owner's leaf close record. An account is skipped at
 * any missing link, so only accounts with a close record, a period type and a matching period can
 * be reported.
 */
package kd.macc.sca.business.checkdata.item;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.sca.business.checkdata.CheckDataParam;
import kd.macc.sca.business.checkdata.ExceptionObj;

/**
 * 成本核算启用后需要及时关账
 */
public class CostCloseAccount extends DataEntityDataCheck implements IDataCheck {

	/**
	 * 成本核算启用后需要及时关账
	 */
	@Override
	public List<ExceptionObj> collectExceptionObj(CheckDataParam param) {
		List<ExceptionObj> list = new ArrayList<ExceptionObj>(16);
		Set<Long> calOrgIds = StartCostHelper.getEnabledOrg(param.getAppNum());
		if (calOrgIds.size() == 0) {
			return list;
		}

		// 取启用的核算组织的成本账簿
		QFilter qfCalOrg = new QFilter("calorg", QCP.in, calOrgIds);
		QFilter qfEnable = new QFilter("enable", QCP.equals, true);
		// The flag compares to true only for the "sca" app. Every other app reads cost accounts
		// that do not use standard cost.
		QFilter qfEnableStardardCost = new QFilter("enablestandardcost", QCP.equals, "sca".equals(param.getAppNum()));
		String selectFields = "id,name,calorg,calsystem";
		DynamicObjectCollection costAccount = QueryServiceHelper.query("cal_bd_costaccount"
				, selectFields, new QFilter[]{qfCalOrg, qfEnable, qfEnableStardardCost});
		// 取系统控制实体中是启用状态下的期间类型信息
		QFilter qfIsEnable = new QFilter("entry.isenabled", QCP.equals, true);
		selectFields = "entry.costaccount AS costaccount,entry.calpolicy.periodtype.id AS periodtypeid";
		DynamicObjectCollection sysCtrlEntity = QueryServiceHelper.query("cal_sysctrlentity"
				, selectFields, new QFilter[]{qfIsEnable});
		if (sysCtrlEntity.size() == 0) {
			return list;
		}
		// 收集成本账簿ID和期间类型ID
		Map<Long, Long> sysCtrlIds = new HashMap<Long, Long>(16);
		for (DynamicObject ctrl : sysCtrlEntity) {
			// If one cost account has several enabled control entries, the last one read sets its
			// period type.
			sysCtrlIds.put(ctrl.getLong("costaccount"), ctrl.getLong("periodtypeid"));
		}
		// 取执行日期所在月的起始日期所在的期间
		Date curDate = getFirstDayDateOfMonth(param.getExecuteDate());
		QFilter qfPeriodType = new QFilter("periodtype", QCP.in, sysCtrlIds.values());
		QFilter qfBeginDate = new QFilter("begindate", QCP.less_equals, curDate);
		// Begin date <= month start < end date selects the period that contains that day. A period
		// that ends exactly on the month start is excluded.
		QFilter qfEndDate = new QFilter("enddate", QCP.large_than, curDate);
		selectFields = "periodtype,periodnumber,begindate,enddate";
		DynamicObjectCollection period = QueryServiceHelper.query("bd_period"
				, selectFields, new QFilter[]{qfPeriodType, qfBeginDate, qfEndDate});
		Map<Long, DynamicObject> periodInfo = new HashMap<Long, DynamicObject>(16);
		for (DynamicObject pd : period) {
			// Periods are keyed by period type. If two periods of one type match, the later row
			// replaces the earlier one.
			periodInfo.put(pd.getLong("periodtype"), pd);
		}
		// 取账簿对应的核算组织对应的关账信息
		Set<Long> orgIds = new HashSet<Long>(16);
		costAccount.forEach(p -> {orgIds.add(p.getLong("calorg"));});
		DynamicObjectCollection accSysColl = getAccountSys(orgIds);
		if (accSysColl.size() == 0) {
			return list;
		}
		Set<Long> ownerIdSet = new HashSet<Long>(); 
		for (DynamicObject accSysInfo : accSysColl) {
			ownerIdSet.add(accSysInfo.getLong("ownerid"));
		}
		// 如果有当前要求的账簿对应核算组织的关账数据就进行判断，存在就判断是否为本期
		Map<String, Date> map = getCloseAccount(ownerIdSet);
		if (map.size() == 0) {
			return list;
		}
		Map<String, Date> curCloseAccount = new HashMap<String, Date>(16);
		String splitSign = "@";
		for (DynamicObject accSys : accSysColl) {
			// The map key is the owner's primary key as a string, so the ownerid read as a string
			// must give the same text.
			Date colseDate = map.get(accSys.getString("ownerid"));
			if (colseDate == null) {
				continue;
			}
			// The key joins the accounting system id and the org id with "@". For example, system
			// 100 and org 7 give "100@7", which matches an account with calsystem 100 and calorg
			// 7. When two owners share one key, the last owner read wins.
			curCloseAccount.put(accSys.getString("id") + splitSign + accSys.getString("calorgid"), colseDate);
		}
		ExceptionObj exceObj = null;
		String tip = ResManager.loadKDString("成本账簿：%s 没有关账。"
				, "CostCloseAccount_0", "macc-sca-business");
		Long costAccountId = 0L;
		for (DynamicObject account : costAccount) {
			costAccountId = account.getLong("id");
			String sysOrg = account.getString("calsystem") + splitSign + account.getString("calorg");
			Date closeDate = curCloseAccount.get(sysOrg);
			if (closeDate == null) {
				// An account with no close record at all is not reported.
				continue;
			}
			Long periodTypeId = sysCtrlIds.get(costAccountId);
			if (periodTypeId == null) {
				continue;
			}
			DynamicObject periodType = periodInfo.get(periodTypeId);
			if (periodType == null) {
				continue;
			}
			// 关账不是本期
			if (closeDate.compareTo(periodType.getDate("begindate")) < 0) {
				list.add(setException(exceObj, tip, account));
			}
		}
		return list;
	}

	/**
	 * 取存货成本关账信息
	 */
	private Map<String,Date> getCloseAccount(Set<Long> owners) {
		QFilter qfOwner = new QFilter("owner", QCP.in, owners);
		// 只取末级
		QFilter qfIsLeaf = new QFilter("isleaf", QCP.equals, true);
		// Only leaf rows are loaded. If one owner has several leaf rows, the last row loaded
		// supplies its close date.
		DynamicObject[] infos = BusinessDataServiceHelper.load("cal_closeaccounttable"
				, "owner,closedate", new QFilter[]{qfOwner, qfIsLeaf});
		Map<String,Date> map = new HashMap<String,Date>(16);
		for (DynamicObject info : infos) {
			map.put(info.getDynamicObject("owner").getPkValue().toString(), info.getDate("closedate"));
		}
		return map;
	}
	
	/**
	 * 取会计体系
	 */
	private DynamicObjectCollection getAccountSys(Set<Long> orgIds) {
		// Rows whose business org is 0 are left out. If orgIds were null, no accounting-org filter
		// would be added.
		QFilter qfBizOrg = new QFilter("bizorgentry.bizorg", "<>", 0L);
		if (orgIds != null) {
			qfBizOrg.and("bizorgentry.bizacctorg", QCP.in, orgIds);
		}
		String selectFields = "id,bizorgentry.bizorg as ownerid,bizorgentry.bizacctorg as calorgid";
		return QueryServiceHelper.query("bd_accountingsys", selectFields, new QFilter[] {qfBizOrg}, null);
	}
	
	/**
	 * 设置异常
	 */
	private ExceptionObj setException(ExceptionObj exceObj, String tip, DynamicObject account) {
		// The exceObj argument is ignored and a new object is always built. The description
		// carries the account name and the extra info carries the account id.
		exceObj = new ExceptionObj(0L, "cal_bd_costaccount");
		exceObj.setDescription(String.format(tip, account.getString("name")));
		exceObj.setExtralInfo(account.getString("id"));
		return exceObj;
	}
}
