/*
 * Validates and completes work-in-process cost initialization records when they are saved. A
 * validator registered in onAddValidators runs three checks on the batch. It rejects a record
 * whose cost account has its standard-cost setup flagged as initialized. It rejects a cost account
 * and cost object pair that repeats within the batch or already belongs to another stored
 * sca_wipcostinit record. It also requires the header amounts to agree with the entry rows, first
 * building those rows from the earliest cad_calceffectiveresult rollup when a record has none.
 * After the save transaction, reloaded records without a currency get currency, material,
 * auxiliary property and base unit, and are then updated.
 */
package kd.macc.sca.opplugin.init;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.MatHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;

public class WipCostInitSaveOpPlugin extends AbstractOperationServicePlugIn {

	/**
	 * 获取分录行标准成本价合计
	 * 
	 * @param subelementMapItem
	 * @return
	 */
	private BigDecimal getToTalValue(Map<String, DynamicObject> subelementMapItem) {
		// Sums stdcost over every grouped row, skipping empty values, to give the denominator for
		// each row's share; an empty map gives zero.
		BigDecimal totalValue = BigDecimal.ZERO;
		for (Map.Entry<String, DynamicObject> entrySet : subelementMapItem.entrySet()) {
			DynamicObject entry = entrySet.getValue();
			BigDecimal stdCost = entry.getBigDecimal("stdcost");
			if (CadEmptyUtils.isEmpty(stdCost)) {
				continue;
			}
			totalValue = totalValue.add(stdCost);
		}
		return totalValue;
	}

	/**
	 * 分录行实际金额、差异金额、标准金额
	 * 
	 * @param entry
	 * @param addNew
	 * @param initQty
	 * @param initAmt
	 * @param totalDiffAmt
	 * @param totalStdCost
	 */
	private void setEntryEntityRowReal(DynamicObject entry, DynamicObject addNew, BigDecimal initQty, BigDecimal initAmt,
			BigDecimal totalDiffAmt, BigDecimal totalStdCost) {
		// 资源
		addNew.set("resource", entry.getLong("resource"));
		// 计算依据
		addNew.set("calcbasis", entry.getLong("calcbasis"));
		// 要素
		addNew.set("element", entry.getLong("element"));
		// 子要素
		addNew.set("subelement", entry.getLong("subelement"));
		// 标准成本价
		BigDecimal stdCost = entry.getBigDecimal("stdcost");
		// stdcost is copied even when empty, so the row still carries it, but the early return
		// below then leaves stdamt, realamt and diffamt unset.
		addNew.set("stdcost", entry.getBigDecimal("stdcost"));
		if (CadEmptyUtils.isEmpty(stdCost)) {
			return;
		}
		// 标准金额
		BigDecimal stdAmt = BigDecimal.ZERO;
		// 期初在产品数量不是空，标准金额=数量*标准成本价
		if (!CadEmptyUtils.isEmpty(initQty)) {
			// When initQty is empty stdAmt stays zero here and stdamt is never set on the row.
			stdAmt = stdCost.multiply(initQty);
			addNew.set("stdamt", stdAmt);
		}
		// 占比：子要素项标准成本/总标准成本
		BigDecimal rate = stdCost.divide(totalStdCost, 4, BigDecimal.ROUND_HALF_UP);
		// 期初在产品金额不为空，实际金额=占比*期初在产品金额；差异金额=实际金额-标准金额
		if (!CadEmptyUtils.isEmpty(initAmt)) {
			// The rate is stdCost/totalStdCost rounded half-up to four places. Example: stdcost 2
			// of a total of 8 gives 0.2500, so initAmt 100 yields realamt 25.0000. With initQty 10
			// giving stdamt 20, diffamt is 5.0000.
			BigDecimal realAmt = initAmt.multiply(rate);
			addNew.set("realamt", realAmt);
			addNew.set("diffamt", realAmt.subtract(stdAmt));
			// Returning here gives initAmt priority, so totalDiffAmt is used only when initAmt is
			// empty.
			return;
		}
		// 总差异金额不为空，差异金额=占比*总差异金额；实际金额=差异金额+标准金额
		if (!CadEmptyUtils.isEmpty(totalDiffAmt)) {
			// Example: totalDiffAmt 40 at rate 0.2500 gives diffamt 10.0000, and with stdamt 20
			// realamt is 30.0000. If both header amounts are empty, neither realamt nor diffamt is
			// set.
			BigDecimal diffAmt = totalDiffAmt.multiply(rate);
			addNew.set("diffamt", diffAmt);
			addNew.set("realamt", diffAmt.add(stdAmt));
		}

	}

	/**
	 * 生成分录行数据
	 * 
	 * @param matCostInfo
	 * @param entryentity
	 * @param entity
	 */
	private void setEntryEntityValue(DynamicObjectCollection matCostInfo, DynamicObjectCollection entryentity,
			DynamicObject entity) {

		// The header amounts are read once here, and every later allocation uses these values even
		// after the header fields are updated below.
		BigDecimal totalDiffAmt = entity.getBigDecimal("totaldiffamt");
		BigDecimal initQty = entity.getBigDecimal("initqty");
		BigDecimal initAmt = entity.getBigDecimal("initamt");
		// 分组子要素
		Map<String, DynamicObject> subelementMapItem = new HashMap<>();
		Map<String, DynamicObject> subelementMapMulti = new HashMap<>();
		// 按子要素分组包含连续重复数据，需要求和。
		for (DynamicObject info : matCostInfo) {
			// Rows sharing sub-element, resource and calculation basis form one group, and their
			// stdcost values are summed into the group's first row.
			String subelement = info.getString("subelement") + '@' + info.getString("resource") + '@'
					+ info.getString("calcbasis");
			String datatype = info.getString("datatype");
			// Datatype 2 and 3 rows feed the Item map and datatype 2 and 4 rows the Multi map, so
			// a datatype 2 row lands in both.
			if ("2".equals(datatype) || "3".equals(datatype)) {
				if (subelementMapItem.get(subelement) != null) {
					DynamicObject entry = subelementMapItem.get(subelement);
					// 相同行标准成本价求和
					entry.set("stdcost", entry.getBigDecimal("stdcost").add(info.getBigDecimal("stdcost")));
				} else {
					// The Item map keeps the queried row itself, so later rows of the same group
					// change that row's stdcost in place.
					subelementMapItem.put(subelement, info);

				}
			}
			if ("2".equals(datatype) || "4".equals(datatype)) {
				if (subelementMapMulti.get(subelement) != null) {
					DynamicObject entry = subelementMapMulti.get(subelement);
					// 相同行标准成本价求和
					entry.set("stdcost", entry.getBigDecimal("stdcost").add(info.getBigDecimal("stdcost")));
				} else {
					// A copy is stored because a datatype 2 row may also be held by the Item map;
					// with one shared object, additions made through either map would change the
					// other map's total too.
					subelementMapMulti.put(subelement, copyRow(info));
				}
			}
		}
		// 子要素合计
		BigDecimal toTalMulti = getToTalValue(subelementMapMulti);
		// Each map is divided against its own total, so the Multi rows and the Item rows each
		// receive the whole header amount between them.
		BigDecimal toTalItem = getToTalValue(subelementMapItem);

		// These sum the amounts allocated to Multi rows and become header values only when the
		// matching header field was empty.
		BigDecimal factInitAmt = BigDecimal.ZERO;
		BigDecimal factTotalDiffAmt = BigDecimal.ZERO;

		// 多级子件
		for (Map.Entry<String, DynamicObject> entrySet : subelementMapMulti.entrySet()) {
			DynamicObject addNew = entryentity.addNew();
			DynamicObject entry = entrySet.getValue();
			setEntryEntityRowReal(entry, addNew, initQty, initAmt, totalDiffAmt, toTalMulti);
			// Multi groups become entry rows of datatype 1, while Item groups become datatype 2
			// rows further down.
			addNew.set("datatype", "1");
			BigDecimal realAmt = addNew.getBigDecimal("realamt");
			BigDecimal diffAmt = addNew.getBigDecimal("diffamt");
			if (!CadEmptyUtils.isEmpty(realAmt)) {
				factInitAmt = factInitAmt.add(realAmt);
			}
			if (!CadEmptyUtils.isEmpty(diffAmt)) {
				factTotalDiffAmt = factTotalDiffAmt.add(diffAmt);
			}

		}
		// 整单期初在产品金额
		if (CadEmptyUtils.isEmpty(initAmt)) {
			// Example: with initAmt empty and totalDiffAmt 40 split over two rows of diffamt 10
			// and 30, each with stdamt 20, the row realamt values are 30 and 50, so the header
			// initamt becomes 80.
			entity.set("initamt", factInitAmt);
		}
		// 整单总差异金额
		if (CadEmptyUtils.isEmpty(totalDiffAmt)) {
			entity.set("totaldiffamt", factTotalDiffAmt);
		}

		// 自制件
		for (Map.Entry<String, DynamicObject> entrySet : subelementMapItem.entrySet()) {
			DynamicObject addNew = entryentity.addNew();
			DynamicObject entry = entrySet.getValue();
			// Item rows still use the header values read at the start, so an initamt filled in
			// just above does not change how they are computed.
			setEntryEntityRowReal(entry, addNew, initQty, initAmt, totalDiffAmt, toTalItem);
			addNew.set("datatype", "2");
		}

	}

	/**
	 * 获取半成品在成本核算中的标准成本卷算信息
	 * 
	 * @param costtypeid
	 * @param materialid
	 * @param matverid
	 * @param auxptyid
	 * @return DynamicObjectCollection
	 */
	private DynamicObjectCollection getMatCostInfo(String costtypeid, String materialid, String matverid,
			String auxptyid) {
		// Returns null when the material or cost type is missing, and also when no rollup matches
		// the filter.
		if (CadEmptyUtils.isEmpty(materialid) || CadEmptyUtils.isEmpty(costtypeid)) {
			return null;
		}

		QFilter filter = new QFilter("costtype", "=", Long.valueOf(costtypeid));
		// 分录数据类型为 2、3、4 的卷算结果
		filter.and(new QFilter("entryentity.datatype", "in", Arrays.asList("2", "3", "4")));
		filter.and(new QFilter("material", "=", Long.valueOf(materialid)));
		String fields = "id,effectdate,expdate,entryentity.resource resource,entryentity.calcbasis calcbasis,"
				+ "entryentity.element element,entryentity.subelement subelement,"
				+ "entryentity.submaterial submaterial,entryentity.submatvers submatvers,entryentity.subauxproperty subauxproperty,"
				+ "entryentity.datatype datatype,entryentity.qty qty,entryentity.stdprice stdcost,entryentity.price stdprice";

		// Only ids are fetched first, sorted by effectdate ascending, so the earliest effective
		// rollup is the one chosen below.
		DynamicObjectCollection matCostInfoIds = QueryServiceHelper.query("cad_calceffectiveresult", "id",
				new QFilter[] { filter }, "effectdate ASC");

		if (CadEmptyUtils.isEmpty(matCostInfoIds)) {
			return null;
		}
		QFilter idFilter = new QFilter("id", "=", matCostInfoIds.get(0).getLong("id"));
		QFilter dataTypeFilter = new QFilter("entryentity.datatype", "in", Arrays.asList("2", "3", "4"));
		// The second query returns one result row per entry row of that header, kept to datatypes
		// 2, 3 and 4. Entry stdprice is aliased as stdcost and entry price as stdprice.
		DynamicObjectCollection matCostInfos = QueryServiceHelper.query("cad_calceffectiveresult", fields,
				new QFilter[] { idFilter, dataTypeFilter });
		return matCostInfos;
	}

	/**
	 * Maps each cost account in the given orgs' sca standard-cost setup to its isinit flag; when a
	 * cost account appears more than once, the last row read wins.
	 */
	private Map<Long, Boolean> getStartstdCostMap(List<Long> orgIds) {
		String fields = "entryentity.costaccount AS costaccount,entryentity.isinit AS isinit";
		QFilter orgQF = new QFilter("org", "in", orgIds);
		QFilter appNumQF = new QFilter("appnum", "=", "sca");
		DynamicObjectCollection res = QueryServiceHelper.query("sca_startstdcost", fields, new QFilter[] { orgQF, appNumQF });
		Map<Long, Boolean> startStdCostMap = new HashMap<>();
		res.forEach(e -> {
			Boolean b = startStdCostMap.put(e.getLong("costaccount"), e.getBoolean("isinit"));
		});
		return startStdCostMap;
	}

	/**
	 * Appends each record's org id to the caller's list, keeping duplicates.
	 */
	private void getBatchData(ExtendedDataEntity[] dataEntities, List<Long> orgIds) {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject wipCostInit = dataEntity.getDataEntity();
			orgIds.add(wipCostInit.getLong("org.id"));
		}
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The three checks run in order on the same dataEntities. checkAmt may add entry rows and
		// fill header amounts on records that lack entries, so it changes the entities this
		// operation is working on.
		e.getValidators().add(new AbstractValidator() {
			@Override
			public void validate() {

				checkInit(); // 检查成本账簿对应的标准成本是否已结束初始化

				checkCostObject();

				checkAmt();

			}

			// 检查成本账簿对应的标准成本是否已结束初始化
			private void checkInit() {
				List<Long> orgIds = new ArrayList<>(10);
				getBatchData(dataEntities, orgIds);
				// A cost account absent from the map, or mapped to false or null, passes.
				Map<Long, Boolean> startStdCostMap = getStartstdCostMap(orgIds);

				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject entity = dataEntity.getDataEntity();
					DynamicObject costAccount = entity.getDynamicObject("costaccount");
					if (costAccount == null) {
						continue;
					}
					Long costAccountId = costAccount.getLong("id");
					if (Boolean.TRUE.equals(startStdCostMap.get(costAccountId))) {
						addErrorMessage(dataEntity, String.format(
								ResManager.loadKDString("\u6210\u672c\u8d26\u7c3f\u2018%s\u2019\u5df2\u7ed3\u675f\u521d\u59cb\u5316\u3002", "WipCostInitSaveOpPlugin_0", "macc-sca-form"),
								costAccount.getString("name")));
					}
				}

			}

			private void checkCostObject() {
				// Stored records keyed by cost account and cost object, limited to the orgs
				// present in this batch.
				Map<String, Long> costAccountAndCostObject = getCostObjectKey();
				Set<String> costObjectSet = new HashSet<>(16);
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject entity = dataEntity.getDataEntity();
					DynamicObject costAccount = entity.getDynamicObject("costaccount");
					DynamicObject costObject = entity.getDynamicObject("costobject");
					if (costAccount == null || costObject == null) {
						continue;
					}
					String key = costAccount.getString("id") + '@' + costObject.getString("id");
					Long costInitId = costAccountAndCostObject.get(key);
					// The Long is unboxed, so ids are compared by value. A stored record with the
					// same key passes only when it is the record being saved, which lets an
					// existing record be saved again.
					if (costInitId != null && costInitId != entity.getLong("id")) {
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
								"\u6210\u672c\u8d26\u7c3f\u2018%s\u2019\u4e0b\uff0c\u8be5\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u5df2\u7ecf\u7ef4\u62a4\u4e86\u5728\u4ea7\u54c1\u6210\u672c\u521d\u59cb\u5316\u6570\u636e\u3002",
								"WipCostInitSaveOpPlugin_1", "macc-sca-form"), costAccount.getString("name")));
					}
					// Within the batch the first record with a key passes, and each later record
					// with the same key gets an error.
					if (costObjectSet.contains(key)) {
						addErrorMessage(dataEntity,
								String.format(ResManager.loadKDString("\u6210\u672c\u8d26\u7c3f\u2018%s\u2019\u4e0b\uff0c\u8be5\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u5df2\u5b58\u5728\u3002",
										"WipCostInitSaveOpPlugin_2", "macc-sca-form"), costAccount.getString("name")));
					} else {
						costObjectSet.add(key);
					}
				}
			}

			private Map<String, Long> getCostObjectKey() {
				Map<String, Long> costAccountAndCostObject = new HashMap<>(16);
				Set<Long> orgIdSet = new HashSet<>(16);
				// 组织集
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject entity = dataEntity.getDataEntity();
					DynamicObject org = entity.getDynamicObject("org");
					if (org != null) {
						orgIdSet.add(org.getLong("id"));
					}
				}
				// With no org in the batch nothing is queried, so every lookup by the caller
				// misses.
				if (CadEmptyUtils.isEmpty(orgIdSet)) {
					return costAccountAndCostObject;
				}

				QFilter costAccountQF = new QFilter("org", "in", orgIdSet);
				QFilter[] qf = new QFilter[] { costAccountQF };
				DynamicObjectCollection res = QueryServiceHelper.query("sca_wipcostinit",
						"id,costobject,costaccount", qf);
				for (DynamicObject wipcost : res) {
					// The key must be built the same way as in checkCostObject, with the account id, '@',
					// then the object id, or lookups never match.
					String key = wipcost.getString("costaccount") + '@' + wipcost.getString("costobject");
					costAccountAndCostObject.put(key, wipcost.getLong("id"));
				}
				return costAccountAndCostObject;
			}

			// 检查在产品其他金额
			private void checkAmt() {
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject entity = dataEntity.getDataEntity();
					BigDecimal totalDiffAmt = entity.getBigDecimal("totaldiffamt");
					BigDecimal initAmt = entity.getBigDecimal("initamt");
					// This error does not skip the record, so the later checks still run on it.
					if (CadEmptyUtils.isEmpty(totalDiffAmt) && CadEmptyUtils.isEmpty(initAmt)) {
						addErrorMessage(dataEntity, ResManager.loadKDString("\u671f\u521d\u5728\u4ea7\u54c1\u91d1\u989d\u3001\u603b\u5dee\u5f02\uff0c\u4e0d\u80fd\u540c\u65f6\u4e3a\u7a7a\u3002",
								"WipCostInitSaveOpPlugin_3", "macc-sca-form"));
					}
					DynamicObject costObject = entity.getDynamicObject("costobject");
					DynamicObject costaccount = entity.getDynamicObject("costaccount");
					if (costObject == null || costaccount == null) {
						addErrorMessage(dataEntity, ResManager.loadKDString("\u6210\u672c\u8d26\u7c3f\uff0c\u4e0d\u80fd\u4e3a\u7a7a\u3002",
								"WipCostInitSaveOpPlugin_4", "macc-sca-form"));
						continue;
					}
					DynamicObject costtype = entity.getDynamicObject("costtype");
					if (costtype == null) {
						addErrorMessage(dataEntity, ResManager.loadKDString("\u6210\u672c\u7c7b\u578b\uff0c\u4e0d\u80fd\u4e3a\u7a7a\u3002",
								"WipCostInitSaveOpPlugin_5", "macc-sca-form"));
						continue;
					}
					DynamicObject material = costObject.getDynamicObject("material");
					if (material == null) {
						addErrorMessage(dataEntity, ResManager.loadKDString("\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u4e2d\u7684\u7269\u6599\uff0c\u4e0d\u80fd\u4e3a\u7a7a\u3002",
								"WipCostInitSaveOpPlugin_6", "macc-sca-form"));
						continue;
					}

					DynamicObjectCollection entryentity = entity.getDynamicObjectCollection("entryentity");
					if (CadEmptyUtils.isEmpty(entryentity)) {
						// Entry rows are generated only when the record has none; rows already
						// present are checked as they are.
						DynamicObjectCollection matCostInfo = getMatCostInfo(costtype.getPkValue().toString(),
								material.getPkValue().toString(), costObject.getString("bomversion.id"),
								costObject.getString("auxpty.id"));
						if (CadEmptyUtils.isEmpty(matCostInfo)) {
							addErrorMessage(dataEntity,
									String.format(
											ResManager.loadKDString("\u672a\u627e\u5230\u4ea7\u54c1\u201c%s\u201d\u5377\u7b97\u4fe1\u606f\uff0c\u8bf7\u5148\u8fdb\u884c\u6807\u51c6\u6210\u672c\u5377\u7b97\u3002",
													"WipCostInitSaveOpPlugin_7", "macc-sca-form"),
											material.getString("name")));
							continue;
						}
						setEntryEntityValue(matCostInfo, entryentity, entity);
						// The header amounts are read again because setEntryEntityValue fills them
						// when they were empty.
						totalDiffAmt = entity.getBigDecimal("totaldiffamt");
						initAmt = entity.getBigDecimal("initamt");
					}

					BigDecimal countDiffAmt = BigDecimal.ZERO;
					BigDecimal countRealAmt = BigDecimal.ZERO;
					for (DynamicObject entry : entryentity) {

						// Only datatype 2 rows count toward the totals compared with the header.
						if (!"2".equals(entry.getString("datatype"))) {
							continue;
						}
						BigDecimal diffAmt = entry.getBigDecimal("diffamt");
						BigDecimal realAmt = entry.getBigDecimal("realamt");

						countDiffAmt = countDiffAmt.add(diffAmt);
						countRealAmt = countRealAmt.add(realAmt);

					}
					// compareTo ignores scale, so 25.00 and 25.0000 count as equal.
					if (initAmt.compareTo(countRealAmt) != 0) {
						addErrorMessage(dataEntity, ResManager.loadKDString("\u671f\u521d\u5728\u4ea7\u54c1\u91d1\u989d\u2260\u5b9e\u9645\u91d1\u989d\u5408\u8ba1\u3002",
								"WipCostInitSaveOpPlugin_8", "macc-sca-form"));
					}
					if (totalDiffAmt.compareTo(countDiffAmt) != 0) {
						addErrorMessage(dataEntity, ResManager.loadKDString("\u603b\u5dee\u5f02\u2260\u5dee\u5f02\u5408\u8ba1\u3002",
								"WipCostInitSaveOpPlugin_9", "macc-sca-form"));
					}
				}
			}

		});
		super.onAddValidators(e);

	}

	/**
	 * 物料，辅助属性，单位，币别
	 * 
	 * @param e 事件参数
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {

		// Runs after the save transaction ends. The saved ids are collected and the records
		// reloaded with the sca_wipcostinit type, so that cost account, cost object and their
		// referenced fields can be read.
		DynamicObject[] datas = e.getDataEntities();
		List<DynamicObject> importWips = new ArrayList<>();
		Set<Object> ids = new HashSet<>(16);
		for (DynamicObject data : datas) {
			ids.add(data.getLong("id"));
		}

		DynamicObject[] wips = BusinessDataServiceHelper.load(ids.toArray(),
				EntityMetadataCache.getDataEntityType("sca_wipcostinit"));
		if (CadEmptyUtils.isEmpty(wips)) {
			return;
		}

		Set<Long> matSet = new HashSet<>(16);
		Set<Long> currencySet = new HashSet<>(16);
		// Material and cost policy ids come only from records that have entry rows, a cost
		// account, a cost object and a material. This lets each of the two lookups below run once
		// for the whole batch.
		for (DynamicObject entity : wips) {

			DynamicObjectCollection entryentity = entity.getDynamicObjectCollection("entryentity");
			if (CadEmptyUtils.isEmpty(entryentity)) {
				continue;
			}
			DynamicObject costaccount = entity.getDynamicObject("costaccount");
			if (costaccount == null) {
				continue;
			}
			DynamicObject costObject = entity.getDynamicObject("costobject");
			if (costObject == null) {
				continue;
			}
			DynamicObject material = costObject.getDynamicObject("material");
			if (material == null) {
				continue;
			}
			matSet.add(material.getLong("id"));
			currencySet.add(costaccount.getLong("calpolicy.id"));
		}
		Map<Long, Long> matUnitMap = MatHelper.getMatBaseUnit(matSet);//物料单位
		Map<Long, Long> currencyMap = getCurrencyMap(currencySet);// 币别
		for (DynamicObject wip : wips) {
			DynamicObject costaccount = wip.getDynamicObject("costaccount");
			DynamicObject costObject = wip.getDynamicObject("costobject");
			DynamicObject currency = wip.getDynamicObject("currency");
			// 币别为空且,成本账簿和成本核算对象不为空
			if (CadEmptyUtils.isEmpty(currency) && !CadEmptyUtils.isEmpty(costaccount)
					&& !CadEmptyUtils.isEmpty(costObject)) {
				wip.set("currency", currencyMap.get(costaccount.getLong("calpolicy.id"))); // 币别
				wip.set("material", costObject.getDynamicObject("material")); // 物料
				DynamicObject material = costObject.getDynamicObject("material");
				wip.set("material", material); // 物料
				wip.set("auxpty", costObject.getDynamicObject("auxpty")); // 辅助属性
				if (!CadEmptyUtils.isEmpty(material)) {
					wip.set("baseunit", matUnitMap.get(material.getLong("id"))); // 基本计量单位
					importWips.add(wip);
				}
			}
		}
		if (!CadEmptyUtils.isEmpty(importWips)) {
			// The filled records are written with SaveServiceHelper.update, separately from the
			// operation's own save.
			SaveServiceHelper.update(importWips.toArray(new DynamicObject[0]));
		}

	}

	/**
	 * 币别
	 * 
	 * @param currencySet (成本政策Id集)
	 * @return
	 */
	private Map<Long, Long> getCurrencyMap(Set<Long> currencySet) {

		// Maps each cost policy id to its currency id. A policy id not found in cal_bd_calpolicy
		// gets no entry, so the caller's lookup returns null.
		Map<Long, Long> currencyBaseUnit = new HashMap<>(16);
		// 成本政策id
		String fields = "id,currency";
		DynamicObjectCollection res = QueryServiceHelper.query("cal_bd_calpolicy", fields,
				new QFilter[] { new QFilter("id", "in", currencySet) });
		if (res == null) {
			return currencyBaseUnit;
		}
		for (DynamicObject currency : res) {
			long id = currency.getLong("id");
			long currencyId = currency.getLong("currency");
			currencyBaseUnit.put(id, currencyId);
		}
		return currencyBaseUnit;
	}

	private DynamicObject copyRow(DynamicObject info) {
		// Creates an object of the same type and sets every property from the source by name, so
		// later stdcost sums on the copy leave the source row unchanged.
		DynamicObject copy = new DynamicObject(info.getDynamicObjectType());
		for (IDataEntityProperty p : info.getDynamicObjectType().getProperties()) {
			copy.set(p.getName(), info.get(p.getName()));
		}
		return copy;
	}

}
