/*
 * Validates overhead allocation standard bills on save, submit and audit, then blanks the fields
 * that don't fit each bill's type. onPreparePropertys loads the fields the checks read. The
 * validator added in onAddValidators walks every bill in the batch. It takes a bill's cost centers
 * from the bill itself when it is a sender, or otherwise from its cost center group, and reports
 * problems through addErrorMessage. The duplicate checks look for other sca_overheadallotcost
 * bills with the same accounting org, production org and appnum, and also compare bills within the
 * same batch through a shared key set. realData runs at the end of validate over the whole batch.
 */
package kd.macc.sca.formplugin.restore;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class OverheadAllotCostSaveOpPlugin extends AbstractOperationServicePlugIn {

	//需要加载的字段
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The validator and realData read these fields from the operation's data entities, so any
		// field they start reading must be added here too.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("org");
		fieldKeys.add("costcenter");
		fieldKeys.add("manuorg");
		fieldKeys.add("billstatus");
		fieldKeys.add("issender");
		fieldKeys.add("isexpense");
		fieldKeys.add("costcentergroup");
		fieldKeys.add("subelement");
		fieldKeys.add("expenseitem");
		fieldKeys.add("costdriver");
		fieldKeys.add("appnum"); //重复校验按appnum过滤
	}

	//单据内部的校验
	//校验规则
	//保存、提交时：
	//1、判断是否启用多工厂，如果启用，必录生产组织，反之禁录
	//提交、审核时：
	//1、成本中心组合是否已维护分配标准
	//新增单据保存、提交时：
	//1、判断单据编码重复
	//所有操作：
	//1、成本子要素重复校验
	//2、分录字段必录校验
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new AbstractValidator() {

			public void validate() {
				// Holds costcenter@org@manuorg keys already checked in this batch, so a second
				// bill with the same combination fails even before either is stored; it is filled
				// only during submit and audit.
				Set<String> excludeKeys = new HashSet<>(this.dataEntities.length);
				ExtendedDataEntity[] dataEntities = this.dataEntities;
				// Caches per accounting org whether multi-factory is enabled, so bills of the same
				// org share one cost account lookup.
				Map<Long, Boolean> enableManorgMap = new HashMap<>();
				for (ExtendedDataEntity extendedDataEntity : dataEntities) {
					DynamicObject dataEntity = extendedDataEntity.getDataEntity();
					Long id = dataEntity.getLong("id");
					String billno = dataEntity.getString("billno");
					boolean isSender = dataEntity.getBoolean("issender");
					Set<Long> costCenterIds = new HashSet<>(16);
					// A sender bill carries a single cost center; otherwise the cost centers are
					// the entry rows of the chosen cost center group, which can leave the set
					// empty.
					if (isSender) {
						costCenterIds.add(dataEntity.getLong("costcenter.id"));
					} else {
						long centerGroupId = dataEntity.getLong("costcentergroup.id");
						QFilter qFilter = new QFilter("id", "=", centerGroupId);
						DynamicObjectCollection costCenters = QueryServiceHelper.query(
								"cad_costcentergroup", "id, entryentity.costcenter as costcenter",
								qFilter.toArray());
						costCenters.forEach(s -> costCenterIds.add(s.getLong("costcenter")));
					}
					
					//判断是否启用多工厂
					if ("save".equals(getOperateKey()) || "submit".equals(getOperateKey())) {
						verifyManuorg(extendedDataEntity, dataEntity, enableManorgMap);
					}
					
					//提交和审核校验成本中心是否已维护分配标准
					if ("submit".equals(getOperateKey()) || "audit".equals(getOperateKey())) {
						//查询包含这些成本中心且有效的成本中心组
						Long orgid = dataEntity.getLong("org.id");
						Long manuOrgid = dataEntity.getLong("manuorg.id");
						QFilter qFilter = new QFilter("org", "=", orgid);
						qFilter.and("manuorg", "=", manuOrgid);
						qFilter.and("entryentity.costcenter", "in", costCenterIds);
						// Only groups whose effective window covers now, with status C and
						// enabled, are counted.
						qFilter.and(getEffectDateFilter());
						QFilter statusFilter = new QFilter("status", "=", "C");
						statusFilter.and("enable", "=", Boolean.TRUE);
						DynamicObjectCollection costCenterGroups = QueryServiceHelper
								.query("cad_costcentergroup", "id", new QFilter[] { qFilter, statusFilter });
						Set<Long> centerGroups = new HashSet<>(16);
						costCenterGroups.forEach(s -> centerGroups.add(s.getLong("id")));
						String appNum = dataEntity.getString("appnum");
						
						// A conflict at group level fails every cost center of the bill, so the
						// message is repeated once per cost center.
						boolean isExistBillByGroup = OverheadAllotCostSaveOpPlugin.this.isExistBillByGroup(centerGroups, orgid, manuOrgid, id, appNum);
						for (Long costcenterId : costCenterIds) {
							String key = String.format("%s@%s@%s", costcenterId, orgid, manuOrgid);
							boolean isExist = OverheadAllotCostSaveOpPlugin.this.isExistBill(costcenterId, orgid.longValue(), manuOrgid, id,
									appNum);
							// For example, two bills in one batch with the same cost center, org
							// and production org build the same key: the first passes this test
							// and the second fails.
							if (isExist || excludeKeys.contains(key) || isExistBillByGroup) {
								StringBuilder sb = new StringBuilder();
								sb.append(ResManager.loadKDString("当前核算组织", "OverheadAllotCostSaveOpPlugin_0",
										"macc-sca-form", new Object[0]));
								// The production org and cost center parts are added only when
								// their ids are positive.
								if (manuOrgid != null && manuOrgid > 0L)
									sb.append(ResManager.loadKDString("+生产组织", "OverheadAllotCostSaveOpPlugin_1",
											"macc-sca-form", new Object[0]));
								if (costcenterId != null && costcenterId > 0L) {
									QFilter costCenterFilter = new QFilter("id", "=", costcenterId);
									DynamicObject costCenter = QueryServiceHelper.queryOne("bos_costcenter",
											"id, number, name", costCenterFilter.toArray());
									sb.append(String.format(
											ResManager.loadKDString("+成本中心【%1$s/%2$s】",
													"OverheadAllotCostSaveOpPlugin_13", "macc-sca-form", new Object[0]),
											new Object[] { costCenter.getString("number"),
													costCenter.getString("name") }));
								}
								// The threshold is compared with the builder's whole length,
								// including the first label, so whether this phrase is added
								// depends on that label's text length.
								if (sb.length() > 6)
									sb.append(ResManager.loadKDString("组合下", "OverheadAllotCostSaveOpPlugin_3",
											"macc-sca-form", new Object[0]));
								sb.append(ResManager.loadKDString("已经维护了制造费用分配标准。", "OverheadAllotCostSaveOpPlugin_4",
										"macc-sca-form", new Object[0]));
								addErrorMessage(extendedDataEntity, ResManager.loadKDString(
										String.format("操作失败。%s", new Object[] { sb.toString() }),
										"OverheadAllotCostSaveOpPlugin_5", "macc-sca-form", new Object[0]));
							}
							// The key is recorded whether or not the check failed, so only later
							// bills in the batch conflict with it.
							excludeKeys.add(key);
						}
					}
					
					//新增单据校验编码重复
					if ("0".equals(dataEntity.getString("id"))) {
						boolean isExist = OverheadAllotCostSaveOpPlugin.this.isExistBill(billno);
						if (isExist && "submit".equals(getOperateKey()))
							addErrorMessage(extendedDataEntity,
									String.format(
											String.format(
													ResManager.loadKDString("编码【%s】分配标准已存在，不允许提交。",
															"OverheadAllotCostSaveOpPlugin_6", "macc-sca-form",
															new Object[0]),
													new Object[] { billno })));
						if (isExist && "save".equals(getOperateKey()))
							addErrorMessage(extendedDataEntity,
									String.format(
											String.format(
													ResManager.loadKDString("编码【%s】分配标准已存在，不允许保存。",
															"OverheadAllotCostSaveOpPlugin_7", "macc-sca-form",
															new Object[0]),
													new Object[] { billno })));
					}
					// 成本子要素维护是否重复 只有分录类型是成本子要素要校验
					boolean isExpense = dataEntity.getBoolean("isexpense");
					// Each further row with an already seen sub-element adds its own error, so
					// three rows sharing one sub-element give two errors.
					if (!isExpense) {
						Set<Long> subElementIds = new HashSet<>(16);
						DynamicObjectCollection entryCollect = dataEntity.getDynamicObjectCollection("entryentity");
						for (DynamicObject entry : entryCollect) {
							long subelementId = entry.getLong("subelement.id");
							if (subElementIds.contains(Long.valueOf(subelementId))) {
								addErrorMessage(extendedDataEntity, ResManager
										.loadKDString("引入失败。成本子要素维护重复。", "OverheadAllotCostSaveOpPlugin_8",
												"macc-sca-form", new Object[0]));
							}
							subElementIds.add(Long.valueOf(subelementId));
						}
					}
					// The tip keeps the row placeholder and is formatted with the current index at
					// each row error below.
					int index = 1;
					String errorTip;
					if (isExpense) {
						errorTip = ResManager.loadKDString("保存失败。请维护第%s行费用项目/分配标准。",
								"OverheadAllotCostSaveOpPlugin_9", "macc-sca-form", new Object[0]);
					} else {
						errorTip = ResManager.loadKDString("保存失败。请维护第%s行成本子要素/分配标准。",
								"OverheadAllotCostSaveOpPlugin_10", "macc-sca-form", new Object[0]);
					}
					DynamicObjectCollection entryCollect = dataEntity.getDynamicObjectCollection("entryentity");
					// 如果分录为空，出现提示
					if (CadEmptyUtils.isEmpty(entryCollect)) {
						addErrorMessage(extendedDataEntity, String.format(errorTip, Integer.valueOf(index)));
					}
					// Each row needs a cost driver plus an expense item for expense bills, or a
					// sub-element otherwise; index counts from 1, so a missing cost driver on the
					// second row reports row 2.
					for (DynamicObject entry : entryCollect) {
						long costDriverId = entry.getLong("costdriver.id");
						if (isExpense) {
							long expenseitemId = entry.getLong("expenseitem.id");
							if (CadEmptyUtils.isEmpty(Long.valueOf(expenseitemId))
									|| CadEmptyUtils.isEmpty(Long.valueOf(costDriverId)))
								addErrorMessage(extendedDataEntity, String.format(errorTip, Integer.valueOf(index)));
						} else {
							long subelementId = entry.getLong("subelement.id");
							if (CadEmptyUtils.isEmpty(Long.valueOf(subelementId))
									|| CadEmptyUtils.isEmpty(Long.valueOf(costDriverId)))
								addErrorMessage(extendedDataEntity, String.format(errorTip, Integer.valueOf(index)));
						}
						index++;
					}
				}

				// Runs once for the whole batch after every bill has been checked, whether or not
				// errors were added to it.
				OverheadAllotCostSaveOpPlugin.this.realData(dataEntities);
			}

			private boolean verifyManuorg(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity,
					Map<Long, Boolean> enableManorgMap) {
				// Cost accounts are looked up only for an org's first bill; if the org has none,
				// the error is added and nothing is cached, so the next bill of that org queries
				// again.
				Long orgId = dataEntity.getLong("org.id");
				if (!enableManorgMap.containsKey(orgId)) {
					DynamicObjectCollection costAccounts = StartCostHelper.getCostAccounts(orgId, Boolean.valueOf(true),
							dataEntity.getString("appnum"));
					if (costAccounts.isEmpty()) {
						addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前核算组织未启用标准成本核算或成本账薄未结束初始化",
								"OverheadAllotCostSaveOpPlugin_30", "macc-sca-form", new Object[0]));
						return true;
					}
					// Multi-factory counts as enabled if any one of the org's cost accounts has
					// it.
					for (DynamicObject obj : costAccounts) {
						if (CostAccountHelper.isEnableMulFactory(obj.getLong("id"))) {
							enableManorgMap.put(orgId, Boolean.TRUE);
							break;
						}
					}
					if (!enableManorgMap.containsKey(orgId))
						enableManorgMap.put(orgId, Boolean.FALSE);
				}
				Long manuorgId = dataEntity.getLong("manuorg.id");
				// With multi-factory a production org is required; without it the field must be
				// empty. The method returns true when it added an error.
				if (enableManorgMap.get(orgId).booleanValue()) {
					if (manuorgId == null || manuorgId.longValue() == 0L) {
						addErrorMessage(extendedDataEntity,
								ResManager.loadKDString("核算组织+成本账簿下启用多工厂，生产组织必录",
										"OverheadAllotCostSaveOpPlugin_11", "macc-sca-form", new Object[0]));
						return true;
					}
				} else if (manuorgId != null && manuorgId > 0L) {
					addErrorMessage(extendedDataEntity, ResManager.loadKDString("核算组织+成本账簿下未启用多工厂，生产组织必须为空",
							"OverheadAllotCostSaveOpPlugin_12", "macc-sca-form", new Object[0]));
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Now must fall in the window from effectdate inclusive to expdate exclusive.
	 */
	private QFilter getEffectDateFilter() {
		Date date = new Date();
		QFilter dateFilter = new QFilter("effectdate", "<=", date);
		dateFilter.and("expdate", ">", date);
		return dateFilter;
	}
	
	/**
	 * Matches any stored bill with this number; it is called only for bills not yet stored, so the
	 * bill can't match itself.
	 */
	private boolean isExistBill(String billno) {
		QFilter billnoFilter = new QFilter("billno", "=", billno);
		return QueryServiceHelper.exists("sca_overheadallotcost", new QFilter[] { billnoFilter });
	}

	// 同组织、生产组织、应用下，除自身外非暂存状态的单据是否已使用该成本中心
	private boolean isExistBill(Long costcenterId, long orgid, Long manuOrg, Long id, String appnum) {
		// Only the costcenter field is compared, so bills that reach a cost center only through a
		// group are found by isExistBillByGroup, not here.
		QFilter billnoFilter = new QFilter("costcenter.id", "=", costcenterId);
		QFilter billstatusFilter = new QFilter("billstatus", "!=", "A");
		QFilter orgFilter = new QFilter("org.id", "=", orgid);
		QFilter manuOrgFilter = new QFilter("manuorg.id", "=", manuOrg);
		QFilter idFilter = new QFilter("id", "!=", id);
		QFilter appnumFilter = new QFilter("appnum", "=", appnum);
		return QueryServiceHelper.exists("sca_overheadallotcost", new QFilter[] { billnoFilter, billstatusFilter,
				orgFilter, manuOrgFilter, idFilter, appnumFilter });
	}
	
	// 同组织、生产组织、应用下，除自身外非暂存状态的单据是否已使用这些成本中心组
	private boolean isExistBillByGroup(Set<Long> centerGroupId, long orgid, Long manuOrg, Long id, String appnum) {
		// Matches a stored bill whose group is any of the given groups, which are the effective
		// groups containing one of this bill's cost centers.
		QFilter billnoFilter = new QFilter("costcentergroup.id", "in", centerGroupId);
		QFilter billstatusFilter = new QFilter("billstatus", "!=", "A");
		QFilter orgFilter = new QFilter("org.id", "=", orgid);
		QFilter manuOrgFilter = new QFilter("manuorg.id", "=", manuOrg);
		QFilter idFilter = new QFilter("id", "!=", id);
		QFilter appnumFilter = new QFilter("appnum", "=", appnum);
		return QueryServiceHelper.exists("sca_overheadallotcost", new QFilter[] { billnoFilter, billstatusFilter,
				orgFilter, manuOrgFilter, idFilter, appnumFilter });
	}

	// 清除与单据类型不匹配的字段值
	private void realData(ExtendedDataEntity[] dataEntity) {
		// Sender bills keep costcenter and drop costcentergroup, and other bills do the reverse;
		// expense bills keep expenseitem on each row and drop subelement, and other bills do the
		// reverse.
		for (ExtendedDataEntity entity : dataEntity) {
			DynamicObject diyBill = entity.getDataEntity();
			boolean issender = diyBill.getBoolean("issender");
			boolean isexpense = diyBill.getBoolean("isexpense");
			if (issender) {
				diyBill.set("costcentergroup", null);
			} else {
				diyBill.set("costcenter", null);
			}
			DynamicObjectCollection entrys = diyBill.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				if (isexpense) {
					entry.set("subelement", null);
				} else {
					entry.set("expenseitem", null);
				}
			}
		}
	}
}
