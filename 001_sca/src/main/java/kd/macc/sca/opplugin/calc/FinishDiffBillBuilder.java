/*
 * Builds new finish-settlement difference bills ("sca_finishdiffbill") from an array of cost
 * confirmation records, producing one candidate bill per cost object of each record's calculation
 * result. The build method first gathers shared lookups from the calculation results: the cost
 * objects to bill, their detail rows, their total rows, and the amounts already on existing
 * difference bills. It then fills each bill's header and entries, subtracting the existing amounts
 * so that only the new difference remains. Bills that end up with no entries are dropped, and only
 * the kept bills receive numbers from the batch of bill numbers.
 */
package kd.macc.sca.opplugin.calc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.enums.BillBaseEnum;

public class FinishDiffBillBuilder {
	private static final Log LOG = LogFactory.getLog(FinishDiffBillBuilder.class);

	/**
	 * 成本确认时需要考虑的成本确认的字段列表
	 */
	public List<String> getCostConfirmSelectFields() {
		// A new list is built on every call, so a caller can append to it without affecting later
		// calls.
		List<String> fieldKeys = new ArrayList<>();
		// 核算周期
		fieldKeys.add("period");
		// 成本核算组织
		fieldKeys.add("org");
		// 成本核算方案
		fieldKeys.add("costaccount");
		// 成本中心
		fieldKeys.add("costcenter");
		// 成本对象
		fieldKeys.add("costobject");
		// 物料
		fieldKeys.add("material");
		// 辅助属性
		fieldKeys.add("auxpty");
		// 成本项目分类
		fieldKeys.add("subelement");
		// 成本差异类型
		fieldKeys.add("difftype");
		// 核算币别
		fieldKeys.add("currency");
		// 数据状态
		fieldKeys.add("bizstatus");
		// 计算结果
		fieldKeys.add("srcbill");
		// 差异
		fieldKeys.add("diff");
		return fieldKeys;
	}

	/**
	 * 根据成本确认单构建对应的完工结算差异单
	 */
	public List<DynamicObject> build(DynamicObject[] costConfirmObjs) {
		// Null or empty input returns an empty mutable list, before any query runs.
		if (costConfirmObjs == null || costConfirmObjs.length == 0) {
			return (new ArrayList<>(0));
		}
		// The set removes duplicates, so several confirmations that point to the same calculation
		// result cause only one query entry.
		Set<Long> calcResultIds = new HashSet<>(costConfirmObjs.length);
		for (DynamicObject costconfirm : costConfirmObjs) {
			calcResultIds.add(costconfirm.getLong("srcbill"));
		}

		// A calculation result with no qualifying cost objects has no key in this map, and every
		// confirmation that points to it is skipped later.
		Map<Long, Set<DynamicObject>> resultIdObjSet = getNeedGenFinDiffObj(calcResultIds);

		List<DynamicObject> finishDiffBills = new ArrayList<>(10);

		// Detail rows are grouped by cost object id rather than by result id, so two results that
		// share a cost object share one list.
		Map<Long, List<DynamicObject>> calcResultMap = queryCalcResult(calcResultIds);
		// 计算结果合计数据
		Map<Long, BigDecimal> calcTotalResult = queryCalcTotalResult(calcResultIds);
		// 加载已有的完工结算差异单的成本项目的金额关系，生成时扣减已有的金额
		Map<FinishDiffBillGroupKey, BigDecimal> existFinishiDiff = loadExistFinishDiff(costConfirmObjs, resultIdObjSet);

		int dataSize = costConfirmObjs.length;
		// This counts every cost object that could be built, including ones whose bills are
		// dropped later, so the batch can hold more numbers than are used.
		int billNoSize = 0;
		for (DynamicObject confirm : costConfirmObjs) {
			Set<DynamicObject> confirmObjects = resultIdObjSet.get(confirm.getLong("srcbill"));
			if (confirmObjects != null) {
				billNoSize += confirmObjects.size();
			}
		}
		// One number is requested per cost object of each confirm's result, which covers every
		// bill that can be built.
		String[] sysbillnoArr = CodeRuleServiceHelper.getBatchNumber("sca_finishdiffbill",
				BusinessDataServiceHelper.newDynamicObject("sca_finishdiffbill"), "", billNoSize);
		// Each confirmation builds bills for all cost objects of its result, so two confirmations
		// with the same srcbill each produce a full set.
		for (int i = 0; i < dataSize; i++) {
			DynamicObject costConfirm = costConfirmObjs[i];
			Set<DynamicObject> costObjects = resultIdObjSet.get(costConfirm.getLong("srcbill"));
			if (CadEmptyUtils.isEmpty(costObjects)) {
				continue;
			}

			for (DynamicObject costObject : costObjects) {
				DynamicObject finishDiffBill = BusinessDataServiceHelper.newDynamicObject("sca_finishdiffbill");
				// Org, cost account, period and cost center come from the confirmation, while cost
				// object, material and auxpty come from the loaded cost object. The amounts found
				// by loadExistFinishDiff are subtracted only when this key equals the key built
				// there.
				FinishDiffBillGroupKey costObjectKey = new FinishDiffBillGroupKey(getBDFieldValue(costConfirm, "org"),
						getBDFieldValue(costConfirm, "costaccount"), getBDFieldValue(costConfirm, "period"),
						getBDFieldValue(costConfirm, "costcenter"), costObject.getLong("id"),
						costObject.getLong("material.id"), costObject.getLong("auxpty.id"));
				// The header must be filled before the entries, because setBillEntryInfo later
				// overwrites the material, auxpty and unit that the header step set.
				setBillInfor(costConfirm, costObjectKey, finishDiffBill, existFinishiDiff, calcTotalResult, costObject);
				setBillEntryInfo(costConfirm, costObjectKey, finishDiffBill, existFinishiDiff, calcResultMap);
				// A bill whose entries all netted to zero, or that had no detail rows, is
				// discarded and takes no bill number.
				if (finishDiffBill.getDynamicObjectCollection("entryentity").size() > 0) {
					finishDiffBills.add(finishDiffBill);
					// Numbers go to kept bills in the order they are kept.
					if (sysbillnoArr != null && sysbillnoArr.length >= finishDiffBills.size()) {
						finishDiffBill.set("billno", sysbillnoArr[finishDiffBills.size() - 1]);
					}
				}
			}
		}
		return (finishDiffBills);
	}

	/**
	 * Maps each calculation result id to the cost objects on its entries with product type A or C.
	 * Ids are read first, and the cost objects are then loaded in one batch. An id that does not
	 * load from "cad_costobject" is left out, and a result left with no cost objects gets no key.
	 */
	private Map<Long, Set<DynamicObject>> getNeedGenFinDiffObj(Set<Long> calcResultIds) {
		Map<Long, Set<Long>> resultIdObjIdSet = new HashMap<>(16);
		Map<Long, Set<DynamicObject>> resultIdCostObjectMap = new HashMap<>(16);
		QFilter idQf = new QFilter("id", "in", calcResultIds);
		QFilter productTypeQf = new QFilter("entryentity.producttype", "in", new String[] { "A", "C" });
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("FinishDiffBillBuilder.getNeedGenFinDiffObj",
				"sca_calcresult", "id,entryentity.obj costobject", new QFilter[] { idQf, productTypeQf }, "id desc")) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				// A result can list the same cost object on several entries, and the set keeps it
				// once.
				resultIdObjIdSet.computeIfAbsent(row.getLong("id"), s -> new HashSet<>()).add(row.getLong("costobject"));
			}
		}
		Map<Long, DynamicObject> costObjectMap = new HashMap<>(64);

		if (!CadEmptyUtils.isEmpty(resultIdObjIdSet)) {
			Set<Long> costObjectIds = new HashSet<>(16);
			for (Entry<Long, Set<Long>> idObjectSetEntry : resultIdObjIdSet.entrySet()) {
				Set<Long> objectIds = idObjectSetEntry.getValue();
				costObjectIds.addAll(objectIds);
			}
			if (!CadEmptyUtils.isEmpty(costObjectIds)) {
				DynamicObject[] costObjects = BusinessDataServiceHelper.load("cad_costobject",
						"id,manuorg,material,auxpty,matversion", new QFilter[] { new QFilter("id", "in", costObjectIds) });
				for (DynamicObject costObject : costObjects) {
					costObjectMap.put(costObject.getLong("id"), costObject);
				}
			}
		}
		if (!CadEmptyUtils.isEmpty(costObjectMap)) {
			for (Entry<Long, Set<Long>> idObjectSetEntry : resultIdObjIdSet.entrySet()) {
				Long key = idObjectSetEntry.getKey();
				Set<Long> objectIds = idObjectSetEntry.getValue();
				for (Long objectId : objectIds) {
					DynamicObject costObject = costObjectMap.get(objectId);
					// The HashSet holds loaded objects, so duplicates are prevented only because
					// each id maps to a single loaded instance in costObjectMap.
					if (costObject != null) {
						resultIdCostObjectMap.computeIfAbsent(key, s -> new HashSet<>()).add(costObject);
					}
				}
			}
		}
		return resultIdCostObjectMap;
	}

	/**
	 * Fills the bill header. The header amount is the cost object's total from
	 * queryCalcTotalResult minus the header amounts summed over existing bills with the same
	 * 7-part key.
	 */
	private void setBillInfor(final DynamicObject costConfirm, final FinishDiffBillGroupKey costObjectKey,
							  DynamicObject finishDiffBill, final Map<FinishDiffBillGroupKey, BigDecimal> existFinishDiff,
							  final Map<Long, BigDecimal> calcTotalResult, final DynamicObject costObject) {
		finishDiffBill.set("id", ID.genLongId());
		finishDiffBill.set("period", costObjectKey.getPeriod());
		finishDiffBill.set("org", costObjectKey.getOrgId());
		finishDiffBill.set("costaccount", costObjectKey.getCostAccountId());
		finishDiffBill.set("costcenter", costObjectKey.getCostCenterId());
		finishDiffBill.set("costobject", costObject.getLong("id"));
		finishDiffBill.set("manuorg", costObject.getLong("manuorg.id"));
		finishDiffBill.set("material", costObject.getLong("material.masterid"));
		finishDiffBill.set("auxpty", costObject.getLong("auxpty.id"));

		// A precision of 10 is used when the confirmation has no currency.
		int amtprecision = 10;
		DynamicObject currency = costConfirm.getDynamicObject("currency");
		if (currency != null) {
			amtprecision = currency.getInt("amtprecision");
		}

		BigDecimal diff = BigDecimal.ZERO;
		final Long srcBillId = costConfirm.getLong("srcbill");
		// A confirmation without a source result keeps a zero base, so its header amount can come
		// out negative once existing amounts are subtracted.
		if (srcBillId == null || srcBillId.longValue() == 0L) {
			LOG.warn(String.format(ResManager.loadKDString("成本确认单(%s)srcbill字段没值，没有关联到计算结果单",
					"FinishDiffBillBuilder_0", "macc-sca-form"), costConfirm.getPkValue()));
		} else {
			// The total is looked up by cost object id alone, not by result, so a cost object that
			// appears in several results uses whichever total queryCalcTotalResult kept.
			diff = calcTotalResult.get(costObjectKey.getCostObjectId());
			diff = (diff == null ? BigDecimal.ZERO : diff);
		}

		BigDecimal val = existFinishDiff.get(costObjectKey);
		if (val != null && BigDecimal.ZERO.compareTo(val) != 0) {
			diff = diff.subtract(val);
		}
		// A zero difference is only logged here; whether the bill is kept is decided by its
		// entries.
		if (BigDecimal.ZERO.compareTo(diff) == 0) {
			LOG.warn(
					String.format(
							ResManager.loadKDString("成本确认单(%s)已关联完工结算差异单金额为 %s，没有新的差异金额",
									"FinishDiffBillBuilder_1", "macc-sca-form"),
							costConfirm.getPkValue(), val));
		}

		// Rounding mode 5 is BigDecimal.ROUND_HALF_DOWN. For example, with precision 2, a total of
		// 100.005 and existing 0 gives 100.00, and 100.006 gives 100.01.
		finishDiffBill.set("diffamount", diff.setScale(amtprecision, 5));
		finishDiffBill.set("unit", costObject.getLong("material.baseunit.id"));
		finishDiffBill.set("sourcebill", costConfirm.getLong("id"));
		finishDiffBill.set("billstatus", BillBaseEnum.BILL_STATUS_AUDITED.getValue());
		finishDiffBill.set("currency", getBDFieldValue(costConfirm, "currency"));
		// The creator, modifier and auditor are all set to the current user with a single
		// timestamp, and the bill is created already audited.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		Date date = TimeServiceHelper.now();
		finishDiffBill.set("creator", userId);
		finishDiffBill.set("createtime", date);
		finishDiffBill.set("modifier", userId);
		finishDiffBill.set("modifytime", date);
		finishDiffBill.set("auditor", userId);
		finishDiffBill.set("auditdate", date);
	}

	/**
	 * Builds one entry per pair of subelement and difftype from the cost object's detail rows,
	 * netting out the amounts on existing bill entries. It then drops zero entries and renumbers
	 * the rest.
	 */
	private void setBillEntryInfo(final DynamicObject costConfirm, final FinishDiffBillGroupKey costObjectKey,
								  DynamicObject finishDiffBill, final Map<FinishDiffBillGroupKey, BigDecimal> existFinishDiff,
								  final Map<Long, List<DynamicObject>> calcResultMap) {
		List<DynamicObject> calcResList = calcResultMap.get(costObjectKey.getCostObjectId());
		// Without detail rows the bill gets no entries, so build discards it.
		if (calcResList == null || calcResList.isEmpty()) {
			return;
		}
		int amtprecision = 10;
		DynamicObject currency = costConfirm.getDynamicObject("currency");
		if (currency != null) {
			amtprecision = currency.getInt("amtprecision");
		}

		// Tracks the entry already created for each 9-part key, so that later rows for the same
		// subelement and difftype add to that entry instead of creating a new one.
		Map<FinishDiffBillGroupKey, DynamicObject> subelementMap = new HashMap<>();

		DynamicObjectCollection entryentity = finishDiffBill.getDynamicObjectCollection("entryentity");
		int seq = 1;
		for (DynamicObject calcRes : calcResList) {
			FinishDiffBillGroupKey subElementKey = new FinishDiffBillGroupKey(costObjectKey.getOrgId(),
					costObjectKey.getCostAccountId(), costObjectKey.getPeriod(), costObjectKey.getCostCenterId(),
					costObjectKey.getCostObjectId(), costObjectKey.getMaterialId(), costObjectKey.getAuxptyId(),
					calcRes.getLong("subelement"), calcRes.getString("difftype"));
			BigDecimal val = existFinishDiff.get(subElementKey);
			// The existing amount is subtracted only when an entry is first created. For example,
			// rows of 40 and 10 with existing 15 give 40 - 15 = 25, then 25 + 10 = 35.
			if (subelementMap.get(subElementKey) != null) {
				DynamicObject entry = subelementMap.get(subElementKey);
				BigDecimal amount = entry.getBigDecimal("amount").add(calcRes.getBigDecimal("diff"))
						.setScale(amtprecision, 5);
				entry.set("amount", amount);
				continue;
			}
			// Each row is rounded before the existing amount is subtracted, and each later row
			// that is added is rounded again after the addition.
			BigDecimal amount = calcRes.getBigDecimal("diff").setScale(amtprecision, 5);
			if (val != null && BigDecimal.ZERO.compareTo(val) != 0) {
				amount = amount.subtract(val);
			}
			DynamicObject entry = entryentity.addNew();
			entry.set("id", ID.genLongId());
			entry.set("seq", seq++);
			entry.set("difftype", calcRes.get("difftype"));
			entry.set("element", calcRes.get("element"));
			entry.set("subelement", calcRes.get("subelement"));
			entry.set("amount", amount);
			subelementMap.put(subElementKey, entry);
		}
		// The loop walks backwards so that removing an entry does not shift the indexes still to
		// be checked.
		for (int i = entryentity.size() - 1; i >= 0; i--) {
			DynamicObject entry = (DynamicObject) entryentity.get(i);
			BigDecimal amount = entry.getBigDecimal("amount");
			if (BigDecimal.ZERO.compareTo(amount) == 0)
				entryentity.remove(i);
		}
		// Renumbering keeps seq continuous from 1 after removals. For example, with entries 1, 2
		// and 3 where 2 is removed, the result is 1 and 2.
		for (int i = 0; i < entryentity.size(); i++) {
			((DynamicObject) entryentity.get(i)).set("seq", Integer.valueOf(i + 1));
		}

		// These values come from the first detail row and replace the header's material, auxpty
		// and unit. The bill's material therefore comes from the calculation result, not from the
		// cost object's material.masterid.
		finishDiffBill.set("material", calcResList.get(0).get("material"));
		finishDiffBill.set("auxpty", calcResList.get(0).get("auxpty"));
		finishDiffBill.set("unit", calcResList.get(0).get("baseunit"));
	}

	/**
	 * Accepts either a loaded base-data object, whose primary key is cast to Long, or a raw Long.
	 * Null or any other type gives 0.
	 */
	private Long getBDFieldValue(DynamicObject obj, String key) {
		Long id = Long.valueOf(0L);
		Object fldValue = obj.get(key);
		if (fldValue instanceof DynamicObject) {
			id = (Long) ((DynamicObject) fldValue).getPkValue();
		} else if (fldValue instanceof Long) {
			id = (Long) fldValue;
		}
		return (id);
	}

	/**
	 * Loads the detail rows of the given results with calculation type 3 or 4 and data type 2,
	 * grouped by the cost object that owns each entry. An empty query returns an empty map.
	 */
	private Map<Long, List<DynamicObject>> queryCalcResult(final Set<Long> calcResultIds) {
		QFilter srcidQF = new QFilter("id", "in", calcResultIds);
		QFilter caltypeQF = new QFilter("entryentity.caltype", "in", new String[] { "3", "4" });
		QFilter datatypeQF = new QFilter("entryentity.datatype", "in", new String[] { "2" });

		String fields = "id,entryentity.obj.material AS material,"
				+ "entryentity.obj.material.baseunit AS baseunit,entryentity.obj.auxpty AS auxpty,"
				+ "entryentity.obj.bomversion AS bomversion,entryentity.obj AS belongobj,"
				+ "entryentity.producttype AS producttype,entryentity.difftype AS difftype,"
				+ "entryentity.caltype AS caltype,entryentity.element AS element,"
				+ "entryentity.subelement AS subelement,entryentity.diff AS diff";

		DynamicObjectCollection rows = QueryServiceHelper.query("sca_calcresult", fields,
				new QFilter[] { srcidQF, caltypeQF, datatypeQF });
		Map<Long, List<DynamicObject>> map = new HashMap<>();
		if (rows == null || rows.isEmpty()) {
			return (map);
		}
		// 按成本对象id分组
		for (DynamicObject calcRes : rows) {
			List<DynamicObject> list = map.computeIfAbsent(calcRes.getLong("belongobj"), v -> new ArrayList<>());
			list.add(calcRes);
		}
		return (map);
	}

	/**
	 * Reads the data type 98 entries of the given results, keyed by cost object id. When several
	 * rows share a cost object, the last one read replaces the earlier ones, and no sort order is
	 * requested.
	 */
	private Map<Long, BigDecimal> queryCalcTotalResult(final Set<Long> calcResultIds) {
		Map<Long, BigDecimal> map = new HashMap<>(16);
		QFilter srcidQF = new QFilter("id", "in", calcResultIds);
		QFilter datatypeQF = new QFilter("entryentity.datatype", "=", "98");
		QFilter[] qFilters = new QFilter[] { srcidQF, datatypeQF };
		String fields = "id,entryentity.obj belongobj,entryentity.producttype producttype,entryentity.diff AS diff";
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName() + ".queryCalcTotalResult",
				"sca_calcresult", fields, qFilters, null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				map.put(row.getLong("belongobj"), row.getBigDecimal("diff"));
			}
		}
		return (map);
	}

	/**
	 * 根据传入的成本确认单，获取系统中已有的对应的完工结算差异单
	 */
	private Map<FinishDiffBillGroupKey, BigDecimal> loadExistFinishDiff(DynamicObject[] costConfirmObjs,
																		Map<Long, Set<DynamicObject>> resultIdObjSet) {
		// Collects each dimension separately and filters on each with "in". A returned bill only
		// has to match every set, not the exact combination of one confirmation, and the keys
		// built from it decide which amounts are actually used.
		Set<Long> periodIds = new HashSet<>(4);
		Set<Long> orgIds = new HashSet<>(1);
		Set<Long> costCenterIds = new HashSet<>(4);
		Set<Long> costAccountIds = new HashSet<>(1);
		Set<Long> costObjectIds = new HashSet<>(16);

		// Dimensions are added even for confirmations that are skipped for having no cost objects,
		// so the query can also return bills for their org, period and so on.
		for (DynamicObject r : costConfirmObjs) {
			periodIds.add(getBDFieldValue(r, "period"));
			orgIds.add(getBDFieldValue(r, "org"));
			costAccountIds.add(getBDFieldValue(r, "costaccount"));
			costCenterIds.add(getBDFieldValue(r, "costcenter"));
			Set<DynamicObject> objects = resultIdObjSet.get(r.getLong("srcbill"));
			if (CadEmptyUtils.isEmpty(objects)) {
				continue;
			}
			for (DynamicObject object : objects) {
				costObjectIds.add(object.getLong("id"));
			}
		}

		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("period", "in", periodIds));
		filters.add(new QFilter("org", "in", orgIds));
		filters.add(new QFilter("costaccount", "in", costAccountIds));
		filters.add(new QFilter("costcenter", "in", costCenterIds));
		filters.add(new QFilter("costobject", "in", costObjectIds));

		// Passing -1 requests all matching primary keys, which are then loaded in full to get
		// their entries.
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys("sca_finishdiffbill", filters.toArray(new QFilter[0]),
				null, -1);
		if (ids == null || ids.isEmpty()) {
			LOG.info(ResManager.loadKDString("没有已存在的完工结算差异单", "FinishDiffBillBuilder_2", "macc-sca-form"));
			return (new HashMap<>(0));
		}

		DynamicObject[] finishDiffObjs = BusinessDataServiceHelper.load(ids.toArray(),
				EntityMetadataCache.getDataEntityType("sca_finishdiffbill"));
		if (finishDiffObjs == null || finishDiffObjs.length == 0) {
			LOG.info(ResManager.loadKDString("没有已存在的完工结算差异单", "FinishDiffBillBuilder_2", "macc-sca-form"));
			return (new HashMap<>(0));
		}
		LOG.info(String.format(
				ResManager.loadKDString("共取出 %s 张已存在的完工结算差异单", "FinishDiffBillBuilder_3", "macc-sca-form"),
				finishDiffObjs.length));
		// A single map holds two kinds of key. The 7-part keys carry the summed header diffamount,
		// and the 9-part keys that add subelement and difftype carry the summed entry amounts.
		Map<FinishDiffBillGroupKey, BigDecimal> finishDiff = new HashMap<>(10);
		for (DynamicObject finishBill : finishDiffObjs) {
			// The material used in this key is the id stored on the existing bill, which
			// setBillEntryInfo set from the calculation row.
			FinishDiffBillGroupKey costObjectKey = new FinishDiffBillGroupKey(finishBill.getLong("org.id"),
					finishBill.getLong("costaccount.id"), finishBill.getLong("period.id"),
					finishBill.getLong("costcenter.id"), finishBill.getLong("costobject.id"),
					finishBill.getLong("material.id"), finishBill.getLong("auxpty.id"));
			// Amounts from several existing bills with the same key are added together. For
			// example, two earlier bills of 30 and 20 give 50, which setBillInfor subtracts.
			BigDecimal diffValue = finishDiff.get(costObjectKey);
			if (diffValue != null) {
				diffValue = diffValue.add(finishBill.getBigDecimal("diffamount"));
			} else {
				diffValue = finishBill.getBigDecimal("diffamount");
			}
			finishDiff.put(costObjectKey, diffValue);

			DynamicObjectCollection entrys = finishBill.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				// The subelement is read through getBDFieldValue, while setBillEntryInfo uses
				// getLong on the query row, so both keys carry the subelement id.
				FinishDiffBillGroupKey subElementKey = new FinishDiffBillGroupKey(costObjectKey.getOrgId(),
						costObjectKey.getCostAccountId(), costObjectKey.getPeriod(), costObjectKey.getCostCenterId(),
						costObjectKey.getCostObjectId(), costObjectKey.getMaterialId(), costObjectKey.getAuxptyId(),
						getBDFieldValue(entry, "subelement"),
						entry.getString("difftype"));
				BigDecimal diffEntryValue = finishDiff.get(subElementKey);
				if (diffEntryValue != null) {
					diffEntryValue = diffEntryValue.add(entry.getBigDecimal("amount"));
				} else {
					diffEntryValue = entry.getBigDecimal("amount");
				}
				finishDiff.put(subElementKey, diffEntryValue);
			}
		}
		return (finishDiff);
	}
}
