/*
 * Splits each row's difference amount (opening plus current input) into a completed part and an
 * ending work-in-process part, and writes both back into the same row. The map step reads the cost
 * object, cost center and sub-element from the row. It then looks up the cost object's main and
 * joint product group in the prebuilt map and picks a rule: all to completed, all to ending, or a
 * ratio of completed quantity to equivalent quantity. A failed lookup records an error against the
 * task entry and returns the row unchanged. When debugging is on for the cost object, a message is
 * built up along the way and passed to the handler.
 */
package kd.macc.sca.algox.restore.function;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.helper.ProAllocStdHelper;

/**
 * Output rows keep the input schema, and only the two amount fields are overwritten.
 */
public class DiffAllocInCostCalcFunction extends MapFunction {

	private static final long serialVersionUID = 1L;
	private DiffCalcDataArgs calcDataArgs;
	/**
	 * Keyed by cost object id, then by member cost object id within its main and joint group. The
	 * outer key's own entry in the inner map holds the row's cost object info.
	 */
	private Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap;
	/**
	 * Allocation standard codes, read through ProAllocStdHelper by cost account, cost center and
	 * sub-element.
	 */
	private Map<String, String> diffProAllocStdMap;
	/** 约当系数，按成本中心、成本对象、子要素取值 */
	private Map<String, BigDecimal> equivalentMap;
	/**
	 * Used only when the cost object is in debug mode. Each dealInfoMsg call passes the whole
	 * message built up so far.
	 */
	private DebugInfoMsgHandler msgHander = null;

	@Override
	public RowMeta getResultRowMeta() {
		// Returns the source schema, which is why setAllocAmt can use source field indexes.
		return sourceRowMeta;
	}

	public DiffAllocInCostCalcFunction(DiffCalcDataArgs args,
			Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap,
			Map<String, String> diffProAllocStdMap, Map<String, BigDecimal> equivalentMap,
			DebugInfoMsgHandler msgHander) {
		super();
		this.calcDataArgs = args;
		this.mainJoinSideCostObjectInfoMap = mainJoinSideCostObjectInfoMap;
		this.diffProAllocStdMap = diffProAllocStdMap;
		this.equivalentMap = equivalentMap;
		this.msgHander=msgHander;
	}

	@Override
	public RowX map(RowX rowX) {
		boolean isCostobjectDebug = false;
		// 调试日志
		StringBuilder debugMsg = null;
		Long costobjectId = rowX.getLong(sourceRowMeta.getFieldIndex("costobject"));
		Long costcenterId = rowX.getLong(sourceRowMeta.getFieldIndex("costcenter"));
		Long subelementId = rowX.getLong(sourceRowMeta.getFieldIndex("subelement"));
		// A missing sub-element falls back to the default one, so the allocation standard and
		// equivalent lookups still have a key.
		if (CadEmptyUtils.isEmpty(subelementId)) {
			subelementId = calcDataArgs.getDefSubElementId();
		}
		
		isCostobjectDebug=DiffCalcHelper.isCostobjectDebug(calcDataArgs, costobjectId);
		if (isCostobjectDebug) {
			debugMsg = new StringBuilder();
			debugMsg.append(ResManager.loadKDString("在产品计算：","ActCalcAction_176","macc-aca-algox"));
			debugMsg.append(ResManager.loadKDString("物料=","ActCalcAction_176","macc-aca-algox"));
			debugMsg.append(rowX.getLong(sourceRowMeta.getFieldIndex("material"))).append(ResManager.loadKDString("，子要素=","ActCalcAction_176","macc-aca-algox"));
			debugMsg.append(subelementId).append("\n");
		}
		
		// A missing group and a missing own entry log the same error, and both leave comadjustamt
		// and endadjustamt untouched in the row.
		if (!this.mainJoinSideCostObjectInfoMap.containsKey(costobjectId)) {
			DiffCalcHelper.insertCalcErrorInfo(calcDataArgs.getTaskEntryId(), costcenterId,
					ResManager.loadKDString("未获取对应的成本对象实体。","ActCalcAction_176","macc-aca-algox"));
			return rowX;
		}
		Map<Long, CalcResultObjectInfo> costOjbectInfoMap = this.mainJoinSideCostObjectInfoMap.get(costobjectId);
		CalcResultObjectInfo costObjectInfo = costOjbectInfoMap.get(costobjectId);
		if (costObjectInfo == null) {
			DiffCalcHelper.insertCalcErrorInfo(calcDataArgs.getTaskEntryId(), costcenterId,
					ResManager.loadKDString("未获取对应的成本对象实体。","ActCalcAction_176","macc-aca-algox"));
			return rowX;
		}
		BigDecimal comadjustamt = BigDecimal.ZERO;
		BigDecimal endadjustamt = BigDecimal.ZERO;
		BigDecimal startadjustamt = BigDecimalUtils
				.getBigDecimalOrZero(rowX.getBigDecimal(sourceRowMeta.getFieldIndex("startadjustamt")));
		BigDecimal curadjustamt = BigDecimalUtils
				.getBigDecimalOrZero(rowX.getBigDecimal(sourceRowMeta.getFieldIndex("curadjustamt")));
		// Example: opening 100 plus current 50 gives 150 to split.
		BigDecimal curCalcAmt = startadjustamt.add(curadjustamt);

		// 成本对象为已结算，则完工=期初+投入
		if ("B".equals(costObjectInfo.getBizStatus())) {
			// The debug message is flushed here because this branch returns early. Ending stays
			// zero.
			if(isCostobjectDebug&&debugMsg!=null) {
				
				debugMsg.append(ResManager.loadKDString("成本核算对象状态为已结算，完工=期初+投入=","ActCalcAction_176","macc-aca-algox"));
				debugMsg.append(curCalcAmt).append("\n");
				this.msgHander.dealInfoMsg(debugMsg.toString());
			}
			comadjustamt = curCalcAmt;
			return setAllocAmt(rowX, comadjustamt, endadjustamt);
		}
		// 成本对象不存在完工，则期末=期初+投入
		if (!ScaCalcHelper.isHasMainJoinFacted(costOjbectInfoMap)) {
			// Nothing in the group has completed, so everything stays as ending work in process
			// and completed stays zero.
			endadjustamt = curCalcAmt;
			if(isCostobjectDebug&&debugMsg!=null) {
				
				debugMsg.append(ResManager.loadKDString("不存在完工，期末=期初+投入=","ActCalcAction_176","macc-aca-algox"));
				debugMsg.append(curCalcAmt).append("\n");
				this.msgHander.dealInfoMsg(debugMsg.toString());
			}
			return setAllocAmt(rowX, comadjustamt, endadjustamt);
		}
		// 主联全部完工，则完工=期初+投入
		if (ScaCalcHelper.isMainJoinAllFacted(costOjbectInfoMap)) {
			// With the whole group completed, ending stays zero.
			comadjustamt = curCalcAmt;
			if(isCostobjectDebug&&debugMsg!=null) {
				
				debugMsg.append(ResManager.loadKDString("主联全部完工，完工=期初+投入=","ActCalcAction_176","macc-aca-algox"));
				debugMsg.append(curCalcAmt).append("\n");
				this.msgHander.dealInfoMsg(debugMsg.toString());
			}
			return setAllocAmt(rowX, comadjustamt, endadjustamt);
		}
		// This is reached only for a partly completed group, where the standard code decides the
		// split.
		String allocStd = ProAllocStdHelper.getProAllocStd(this.diffProAllocStdMap, calcDataArgs.getCostaccountId(),
				costcenterId, subelementId);
		// An empty standard logs an error and returns the row without either amount set.
		if (StringUtils.isEmpty(allocStd)) {
			DiffCalcHelper.insertCalcErrorInfo(calcDataArgs.getTaskEntryId(), costcenterId,
					ResManager.loadKDString("未获取差异分摊分配标准。","ActCalcAction_176","macc-aca-algox"));
			return rowX;
		}
		if(isCostobjectDebug&&debugMsg!=null) {
			
			debugMsg.append(ResManager.loadKDString("差异分摊分配标准：","ActCalcAction_176","macc-aca-algox"));
			debugMsg.append(allocStd).append("\n");
		}
		// Code "0" puts everything into completed and code "5" puts nothing there. Any code other
		// than 0, 5, 1 or 2 falls through with completed still zero, which gives the same result
		// as "5".
		if ("0".equals(allocStd)) {
			comadjustamt = curCalcAmt;
		} else if ("5".equals(allocStd)) {
			comadjustamt = BigDecimal.ZERO;
		} else if ("2".equals(allocStd) || "1".equals(allocStd)) {
			// Code "1" keeps an equivalent factor of one. Code "2" reads the factor per cost
			// center, cost object and sub-element.
			BigDecimal equivalent = BigDecimal.ONE;
			if ("2".equals(allocStd)) {
				equivalent = ScaCalcHelper.getCostobjectEquivalent(this.equivalentMap, costcenterId, costobjectId,
						subelementId);
				if(isCostobjectDebug&&debugMsg!=null) {
					
					debugMsg.append(ResManager.loadKDString("差异分摊约当系数：","ActCalcAction_176","macc-aca-algox"));
					debugMsg.append(equivalent).append("\n");
				}
				// A missing factor logs the cost object's name, or an empty name if the object
				// cannot be loaded from cache.
				if (equivalent == null) {
					DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(costobjectId,
							"cad_costobject", "costcenter,name");
					DiffCalcHelper.insertCalcErrorInfo(calcDataArgs.getTaskEntryId(), costcenterId,
							String.format(ResManager.loadKDString("未获取到成本对象【%s】对应的约当系数。","ActCalcAction_176","macc-aca-algox"),
									costObjectDyo == null ? "" : costObjectDyo.getString("name")));
					return rowX;
				}
			}
			// The helper supplies the default quantities, which are replaced below when joint
			// products exist.
			BigDecimal proFinQty = ScaCalcHelper.getMainAndJoinProFinQty(costOjbectInfoMap);
			BigDecimal proIntrQty = ScaCalcHelper.getMainAndJoinProEndQty(costOjbectInfoMap);
			// 含联产品时，按权重汇总非"B"类产品的完工数量和期末在产数量
			if (ScaCalcHelper.isContainsJoinProduct(costOjbectInfoMap)) {
				proFinQty = BigDecimal.ZERO;
				proIntrQty = BigDecimal.ZERO;
				// Each member whose product type is not "B" adds its finished and ending
				// quantities times its weight. For example, finished 80 at weight 1 plus finished
				// 20 at weight 0.5 gives 90.
				for (Map.Entry<Long, CalcResultObjectInfo> entry : costOjbectInfoMap.entrySet()) {
					if (!"B".equals(entry.getValue().getProductType())) {
						CalcResultObjectInfo costobjectInfo = entry.getValue();
						proFinQty = proFinQty
								.add(costobjectInfo.getFinishQty().multiply(costobjectInfo.getWeight()));
						proIntrQty = proIntrQty.add(costobjectInfo.getEndQty().multiply(costobjectInfo.getWeight()));
					}
				}
				if(isCostobjectDebug&&debugMsg!=null) {
					
					debugMsg.append(ResManager.loadKDString("主联完工数量：","ActCalcAction_176","macc-aca-algox"));
					debugMsg.append(proFinQty).append("\n");
					debugMsg.append(ResManager.loadKDString("主联期末在产数量：","ActCalcAction_176","macc-aca-algox"));
					debugMsg.append(proIntrQty).append("\n");
				}
			}
			// The denominator is ending quantity times the factor, plus finished quantity. A zero
			// denominator would make the division throw, so it is reported with the cost object
			// and sub-element names instead.
			BigDecimal tmpA = proIntrQty.multiply(equivalent).add(proFinQty);
			if (tmpA.compareTo(BigDecimal.ZERO) == 0) {
				DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(costobjectId,
						"cad_costobject", "costcenter,name");
				DynamicObject subElementDyo = BusinessDataServiceHelper.loadSingleFromCache(subelementId,
						"cad_subelement", "name");
				DiffCalcHelper.insertCalcErrorInfo(calcDataArgs.getTaskEntryId(), costcenterId,
						String.format(
								ResManager.loadKDString(" 成本核算对象 ：【%1$s】， 子要素：【%2$s】，期末在产品数量*约当系数+完工入库数量=0。","ActCalcAction_176","macc-aca-algox"),
								costObjectDyo == null ? "" : costObjectDyo.getString("name"),
								subElementDyo == null ? "" : subElementDyo.getString("name")));
				return rowX;
			}
			// The ratio keeps ten decimals. Example: finished 80, ending 40 and factor 0.5 give
			// 80/(20+80)=0.8, so 150 yields 120 completed after rounding to the amount precision.
			BigDecimal ratio = proFinQty.divide(tmpA, 10, java.math.RoundingMode.HALF_UP);
			if(isCostobjectDebug&&debugMsg!=null) {
				
				debugMsg.append(ResManager.loadKDString("完工比例：","ActCalcAction_176","macc-aca-algox"));
				debugMsg.append(ratio).append("\n");
			}
			// 完工金额=(期初+投入)*完工比例
			comadjustamt = curCalcAmt.multiply(ratio)
					.setScale(calcDataArgs.getAmtPrecision(), java.math.RoundingMode.HALF_UP);
			if(isCostobjectDebug&&debugMsg!=null) {
				
				debugMsg.append(ResManager.loadKDString("完工金额：","ActCalcAction_176","macc-aca-algox"));
				debugMsg.append(comadjustamt).append("\n");
			}
		}
		// 期末金额=期初+投入-完工金额
		endadjustamt = curCalcAmt.subtract(comadjustamt);
		if(isCostobjectDebug&&debugMsg!=null) {
			
			this.msgHander.dealInfoMsg(debugMsg.toString());
			}
		return setAllocAmt(rowX, comadjustamt, endadjustamt);
	}

	/**
	 * Writes both amounts into the row in place and returns the same row object.
	 */
	private RowX setAllocAmt(RowX rowx, BigDecimal comadjustamt, BigDecimal endadjustamt) {
		rowx.set(this.sourceRowMeta.getFieldIndex("comadjustamt"), comadjustamt);
		rowx.set(this.sourceRowMeta.getFieldIndex("endadjustamt"), endadjustamt);

		return rowx;
	}
	
}
