/*
 * Builds a cost calculation report that puts product-level subtotal rows above per-element detail
 * rows for each period, cost centre and cost object. Two queries on sca_calcresult entries, one
 * for period type 1 and one for period type 2, are each grouped to merge duplicate keys. They are
 * then inner-joined so each row carries both the currper_ and the totalfinish_ difference columns.
 * getCalcSubDataSet scales some differences by ratios taken from the product head entries and
 * recomputes actual cost. getHeadDataSet sums those rows into subtotal rows, which are unioned
 * with the detail rows and sorted by orderbyfield.
 */
package kd.macc.sca.report.calc;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CalcRptHelper;

public class DetailCostCalcResultQueryPlugin extends AbstractReportListDataPlugin {

	public final static String queryColmnStr = "select period,periodname,costcenter,costcenternumber,costcentername, costelement, costsubelement, pmaterial, materialno, model, bomversion, auxpty,costobject, unit,pdstartqty,pdstartamount,pdcurrqty,pdcurramount,pdcompqty,pdcompanount,pdendqty,pdendamount,totalamount,currper_matdiff,currper_mancdiff,currper_orderdiff,currper_invoicediff,currper_feediff,currper_unabsorbdiff,CASE WHEN"
			+ " currper_costupdatediff,currper_factcost,seqcol,orderbyfield,totalqty,stdamount,totalfinish_matdiff,totalfinish_mancdiff," + "totalfinish_orderdiff,totalfinish_invoicediff,totalfinish_feediff,totalfinish_unabsorbdiff,totalfinish_costupdatedif,"
			+ "totalfinish_factcost";

	/**
	 * Subtotal-row projection whose columns are in the same order as calcPracicalCostStr and
	 * nullDetailCalcSubColmnStr, as union in query requires. Only the leading part, which holds
	 * the two label literals, goes through ResManager.loadKDString under the given key. seqcol is
	 * 1 here and orderbyfield is period+costcenter+costobject+1, so after sorting a subtotal row
	 * comes right before its detail rows, which use +2.
	 */
	private final String queryHeadColmnStr = ResManager.loadKDString(
			"select period,periodname,costcenter,costcenternumber,costcentername,"
			+ "null AS costelement,'小计' AS costsubelement,null AS pmaterial,'产品信息' AS materialno,"
			+ "null AS model,null AS bomversion,null AS auxpty,costobject,null AS unit,"
			+ "pdstartqty,pdstartamount,pdcurrqty,pdcurramount,pdcompqty,pdcompanount,pdendqty,pdendamount,totalamount,", "DetailCostCalcResultQueryPlugin_0", "macc-sca-form", new Object[0])
			+ "currper_matdiff,currper_mancdiff,currper_orderdiff,currper_invoicediff,currper_feediff,"
			+ "currper_unabsorbdiff,currper_costupdatediff,currper_factcost,1 AS seqcol,(period +costcenter+costobject+ 1) AS orderbyfield,"
			+ "totalqty,stdamount,totalfinish_matdiff,totalfinish_mancdiff," + "totalfinish_orderdiff,totalfinish_invoicediff,totalfinish_feediff,totalfinish_unabsorbdiff,totalfinish_costupdatedif," + "totalfinish_factcost";

	/**
	 * Scales the current-period order, invoice and fee differences by finishcalc, and the matching
	 * totalfinish_ differences by totalcalc. For example, an order difference of 50 with
	 * finishcalc 0.8 becomes 40. The material, manufacturing, unabsorbed and cost-update
	 * differences pass through unscaled.
	 */
	private static final String calcSubColmnStr = "select period, periodname, costcenter, costcenternumber, costcentername,costelement,"
			+ "costsubelement,pmaterial, materialno,model,bomversion,auxpty,costobject,unit,pdstartqty, pdstartamount, pdcurrqty, "
			+ "pdcurramount, pdcompqty, pdcompanount, pdendqty, pdendamount,totalamount,"
			+ "currper_matdiff ,currper_mancdiff,currper_orderdiff * finishcalc AS currper_orderdiff ,"
			+ "currper_invoicediff * finishcalc AS currper_invoicediff,"
			+ "currper_feediff * finishcalc AS currper_feediff, currper_unabsorbdiff, currper_costupdatediff, currper_factcost,"
			+ "seqcol,(period +costcenter+costobject+ 2) AS orderbyfield,totalqty,stdamount, totalfinish_matdiff , "
			+ "totalfinish_mancdiff, totalfinish_orderdiff * totalcalc AS totalfinish_orderdiff, "
			+ "totalfinish_invoicediff  * totalcalc AS totalfinish_invoicediff, "
			+ "totalfinish_feediff  * totalcalc AS totalfinish_feediff, totalfinish_unabsorbdiff, "
			+ "totalfinish_costupdatedif, totalfinish_factcost";

	/**
	 * Recomputes actual cost after scaling. currper_factcost is pdcompanount plus the seven
	 * currper_ differences, and totalfinish_factcost is stdamount plus the seven totalfinish_
	 * differences. For example, pdcompanount 1000 with only a scaled order difference of 40 gives
	 * 1040.
	 */
	private static final String calcPracicalCostStr = "select period, periodname, costcenter, costcenternumber, costcentername,costelement,"
			+ "costsubelement,pmaterial, materialno,model,bomversion,auxpty,costobject,unit,pdstartqty, pdstartamount, pdcurrqty, "
			+ "pdcurramount, pdcompqty, pdcompanount, pdendqty, pdendamount,totalamount,"
			+ "currper_matdiff ,currper_mancdiff,currper_orderdiff ,currper_invoicediff,"
			+ "currper_feediff, currper_unabsorbdiff, currper_costupdatediff,(pdcompanount+currper_matdiff+currper_mancdiff+"
			+ "currper_orderdiff+currper_invoicediff+currper_feediff+currper_unabsorbdiff+currper_costupdatediff) AS "
			+ "currper_factcost,seqcol,orderbyfield,totalqty,stdamount, totalfinish_matdiff , "
			+ "totalfinish_mancdiff,totalfinish_orderdiff,totalfinish_invoicediff,totalfinish_feediff, "
			+ "totalfinish_unabsorbdiff, totalfinish_costupdatedif,(stdamount+totalfinish_matdiff+totalfinish_mancdiff+totalfinish_orderdiff+"
			+ "totalfinish_invoicediff+totalfinish_feediff+totalfinish_unabsorbdiff+totalfinish_costupdatedif) AS totalfinish_factcost";

	/**
	 * Projection used when details are hidden. The material-level columns are replaced by 0 or
	 * NULL, seqcol is 0 and orderbyfield keeps the +2 offset so rows still sort below their
	 * subtotal row.
	 */
	private static final String nullDetailCalcSubColmnStr = "select period, periodname, costcenter, costcenternumber, costcentername,costelement,"
			+ "costsubelement,0 AS pmaterial, NULL AS materialno, 0 AS model, 0 AS bomversion, 0 AS auxpty,"
			+ "costobject,unit,pdstartqty, pdstartamount, pdcurrqty, pdcurramount, pdcompqty, pdcompanount, "
			+ "pdendqty, pdendamount,totalamount,currper_matdiff ,currper_mancdiff,currper_orderdiff ,"
			+ "currper_invoicediff,currper_feediff, currper_unabsorbdiff, currper_costupdatediff, currper_factcost,"
			+ "0 AS seqcol,(period +costcenter+costobject+ 2) AS orderbyfield,totalqty,stdamount, totalfinish_matdiff , "
			+ "totalfinish_mancdiff, totalfinish_orderdiff, totalfinish_invoicediff, totalfinish_feediff, "
			+ "totalfinish_unabsorbdiff, totalfinish_costupdatedif, totalfinish_factcost";

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
		// The boolean argument passed here is false, while the head query at 75 passes true.
		QFilter filter = CalcRptHelper.getQFilter(reportQueryParam, false);
		// Each of the two difference queries needs its own filter object, because
		// getDiffTypeDataSet calls and on the filter it receives. The copy is taken before the
		// first query adds its period-type condition.
		QFilter copyFilter = filter.copy();
		DataSet curPeriodDataSet = getDiffTypeDataSet(filter, "1");
		curPeriodDataSet = this.groupSumSameData(curPeriodDataSet);
		DataSet totalDataSet = getDiffTypeDataSet(copyFilter, "2");
		totalDataSet = this.groupSumSameData(totalDataSet);
		// This is an inner join, so a key present under only one period type is dropped. Columns
		// from the left side are renamed to currper_ and columns from the right side to
		// totalfinish_. totalqty and stdamount come only from the type-2 side.
		DataSet joinDataSet = curPeriodDataSet.join(totalDataSet, JoinType.INNER).on("period", "period").on("periodname", "periodname").on("costcenter", "costcenter").on("costcenternumber", "costcenternumber")
				.on("costcentername", "costcentername").on("costobject", "costobject").on("unit", "unit").on("pmaterial", "pmaterial").on("costelement", "costelement").on("costsubelement", "costsubelement")
				.select(this.getReportColumn(1), this.getReportColumn(2)).finish();
		// 获取产品头的数据
		String algoKey = this.getClass().getName() + ".headQyery";
		QFilter headFilter = CalcRptHelper.getQFilter(reportQueryParam, true);
		// These head rows supply the quantities used for the ratios and for the subtotal rows. A
		// copy goes to getCalcSubDataSet and the original is later passed to getHeadDataSet, so
		// the data set is consumed twice.
		DataSet headDataSet = QueryServiceHelper.queryDataSet(algoKey, "sca_calcresult", getQueryFields(1), new QFilter[] { headFilter }, null);
		// 综合条件的计算
		DataSet calcDiffDataSet = this.getCalcSubDataSet(joinDataSet, headDataSet.copy());
		// 不显示明细
		if (!this.isShowDetail(reportQueryParam)) {
			// The grouping drops the material, model, BOM version and auxiliary-property keys,
			// which merges all materials under one element and sub-element into a single row. The
			// SQL after it restores those columns as placeholders so the union column list still
			// lines up.
			calcDiffDataSet = calcDiffDataSet
					.groupBy(new String[] { "period", "periodname", "costcenter", "costcenternumber", "costcentername", "costelement", "costsubelement", "costobject", "unit" }).sum("pdstartqty").sum("pdstartamount")
					.sum("pdcurrqty").sum("pdcurramount").sum("pdcompqty").sum("pdcompanount").sum("pdendqty").sum("pdendamount").sum("totalamount").sum("currper_matdiff").sum("currper_mancdiff")
					.sum("currper_orderdiff").sum("currper_invoicediff").sum("currper_feediff").sum("currper_unabsorbdiff").sum("currper_costupdatediff").sum("currper_factcost").sum("totalqty")
					.sum("stdamount").sum("totalfinish_matdiff").sum("totalfinish_mancdiff").sum("totalfinish_orderdiff").sum("totalfinish_invoicediff").sum("totalfinish_feediff")
					.sum("totalfinish_unabsorbdiff").sum("totalfinish_costupdatedif").sum("totalfinish_factcost").finish()
					.executeSql(DetailCostCalcResultQueryPlugin.nullDetailCalcSubColmnStr);
		}
		// Subtotals are built from a copy because calcDiffDataSet itself is needed again for the
		// union on the next line.
		DataSet headOverDataSet = this.getHeadDataSet(calcDiffDataSet.copy(), headDataSet);
		// union matches columns by position, so the head and detail projections must keep the same
		// column order.
		DataSet resultDataSet = headOverDataSet.union(calcDiffDataSet);
		// orderbyfield is the only sort key, so the relative order of rows sharing the same
		// orderbyfield is not fixed here.
		resultDataSet = resultDataSet.orderBy(new String[] { "orderbyfield" });
		return resultDataSet;
	}

	/**
	 * The head rows are inner-joined only on period, cost centre and cost object, so every element
	 * row of a product gets that product's two ratios. Keys that have no head row drop out of the
	 * result.
	 */
	private DataSet getCalcSubDataSet(DataSet joinDataSet, DataSet headDataSet) {
		// 获取产品头的完工系数、总成本系数
		headDataSet = headDataSet.executeSql("select * , CASE WHEN pdendqty IS NULL OR pdendqty<=0 THEN 0 ELSE pdendqty END AS calcdendqty");
		// calcdendqty treats a null or non-positive ending quantity as 0. For example, pdendqty -5
		// becomes 0, and then finishcalc is pdcompqty/pdcompqty = 1.
		headDataSet = headDataSet.executeSql("select * ,pdcompqty+calcdendqty AS sumpdcompqty, totalqty+calcdendqty AS sumtotalqty");
		// Both ratios are 0 when their numerator is null or not positive. Otherwise the divisor is
		// the numerator plus a non-negative calcdendqty, so it is never zero. For example,
		// pdcompqty 80 and pdendqty 20 give finishcalc 0.8, and totalqty 100 with the same ending
		// quantity gives totalcalc 100/120.
		String selectHeadCalcParam = "select *,"
				+ "CASE WHEN (pdcompqty IS NULL OR pdcompqty <=0) THEN 0 ELSE pdcompqty/sumpdcompqty END AS finishcalc,"
				+ "CASE WHEN (totalqty IS NULL OR totalqty<=0) THEN 0 ELSE totalqty/sumtotalqty END AS totalcalc";
		DataSet calcParamDataSet = headDataSet.executeSql(selectHeadCalcParam);
		// 与中间结果集关联，得到计算后的明细数据
		DataSet resultDataSet = joinDataSet.join(calcParamDataSet, JoinType.INNER).on("period", "period").on("periodname", "periodname").on("costcenter", "costcenter").on("costcenternumber", "costcenternumber")
				.on("costcentername", "costcentername").on("costobject", "costobject").select(this.getReportColumn(3), new String[] { "finishcalc", "totalcalc" }).finish()
				.executeSql(DetailCostCalcResultQueryPlugin.calcSubColmnStr);
		// 重新计算实际成本
		return resultDataSet.executeSql(DetailCostCalcResultQueryPlugin.calcPracicalCostStr);
	}

	/**
	 * Produces one subtotal row per period, cost centre and cost object. Amounts and differences
	 * are summed from the detail rows. The quantities, stdamount and totalqty come from the
	 * matching head entry instead, through getHeadReportColumn(2).
	 */
	private DataSet getHeadDataSet(DataSet joinDataSet, DataSet headDataSet) {
		GroupbyDataSet groupbyDataSet = joinDataSet.groupBy(new String[] { "period", "periodname", "costcenter", "costcenternumber", "costcentername", "costobject" });
		GroupbyDataSet sumDataSet = groupbyDataSet.sum("pdstartqty").sum("pdstartamount").sum("pdcurrqty").sum("pdcurramount").sum("pdcompqty").sum("pdcompanount").sum("pdendqty").sum("pdendamount")
				.sum("totalqty").sum("totalamount").sum("stdamount").sum("currper_matdiff").sum("currper_mancdiff").sum("currper_orderdiff").sum("currper_invoicediff").sum("currper_feediff")
				.sum("currper_unabsorbdiff").sum("currper_costupdatediff").sum("currper_factcost").sum("totalfinish_matdiff").sum("totalfinish_mancdiff").sum("totalfinish_orderdiff")
				.sum("totalfinish_invoicediff").sum("totalfinish_feediff").sum("totalfinish_unabsorbdiff").sum("totalfinish_costupdatedif").sum("totalfinish_factcost");
		DataSet sumdt = sumDataSet.finish();
		// This inner join drops any group that has no head entry, so such a cost object gets
		// detail rows but no subtotal row.
		DataSet resultDataset = sumdt.join(headDataSet, JoinType.INNER).on("period", "period").on("periodname", "periodname").on("costcenter", "costcenter").on("costcenternumber", "costcenternumber")
				.on("costcentername", "costcentername").on("costobject", "costobject").select(this.getHeadReportColumn(1), this.getHeadReportColumn(2)).finish();
		return resultDataset.executeSql(this.queryHeadColmnStr);
	}

	/**
	 * Mode 0 selects entry-level cost rows from priceentry. Mode 1 selects product head quantities
	 * from entryentity. Any other value returns an empty string.
	 */
	private String getQueryFields(Integer isHead) {
		String selectFields = "";
		if (isHead.intValue() == 0) {
			// costupdatediff is forced to 0 when the cost object's bizstatus is 'A'. The
			// orderbyfield computed here is dropped by the grouping in groupSumSameData and
			// recomputed there with the same +2 formula.
			selectFields = "period AS period, period.name AS periodname,costcenter AS costcenter,"
					+ "costcenter.number AS costcenternumber,costcenter.name AS costcentername,"
					+ "costobject AS costobject,costobject.material.baseunit AS unit,"
					+ "priceentry.pmaterial AS pmaterial,priceentry.pmaterial.number AS materialno,"
					+ "priceentry.pelement AS costelement,priceentry.psubelement.name AS costsubelement,"
					+ "priceentry.pmaterial.modelnum AS model,priceentry.pmatversion AS bomversion,"
					+ "costobject.auxpty AS auxpty,priceentry.ppdstartqty AS pdstartqty,"
					+ "priceentry.ppdstartamount AS pdstartamount,priceentry.ppdcurrqty AS pdcurrqty,"
					+ "priceentry.ppdcurramount AS pdcurramount,priceentry.ppdcompqty AS pdcompqty,"
					+ "priceentry.ppdcompanount AS pdcompanount,priceentry.ppdendqty AS pdendqty,"
					+ "priceentry.ppdendamount AS pdendamount,priceentry.pstdqty AS totalqty,"
					+ "priceentry.ptotalamount AS totalamount,priceentry.pstdamount AS stdamount,"
					+ "priceentry.matdiff AS matdiff,priceentry.mfgfeediff AS mancdiff,"
					+ "priceentry.orderdiff AS orderdiff,priceentry.receiptdiff AS invoicediff,"
					+ "priceentry.feediff AS feediff,priceentry.unabsorbfeediff AS unabsorbdiff,"
					+ "CASE WHEN (costobject.bizstatus =\'A\') THEN 0 ELSE  (priceentry.costupdatediff) END AS costupdatediff,priceentry.factcost AS factcost,"
					+ "(period +costcenter+costobject+2) AS orderbyfield";
		} else if (isHead.intValue() == 1) {
			selectFields = "period AS period, period.name AS periodname,costcenter AS costcenter,"
					+ "costcenter.number AS costcenternumber,costcenter.name AS costcentername,"
					+ "costobject AS costobject,costobject.material.baseunit AS unit,"
					+ "entryentity.pdstartqty AS pdstartqty,entryentity.pdstartamount AS pdstartamount,"
					+ "entryentity.pdcurrqty AS pdcurrqty,entryentity.pdcurramount AS pdcurramount,"
					+ "entryentity.pdcompqty AS pdcompqty,entryentity.pdcompanount AS pdcompanount,"
					+ "entryentity.pdendqty AS pdendqty,entryentity.pdendamount AS pdendamount,"
					+ "entryentity.stdqty AS totalqty,entryentity.stdamount AS stdamount";
		}
		return selectFields;
	}

	/**
	 * Mode 1 lists the left-side columns and mode 2 the right-side columns of the subtotal join in
	 * getHeadDataSet. Any other value returns null.
	 */
	private String[] getHeadReportColumn(int joinNum) {
		String[] columns = null;
		if (joinNum == 1) {
			// Splitting on commas keeps the spaces around names and aliases such as "0 seqcol".
			// The select in getHeadDataSet receives them as they are.
			columns = ("period, periodname, costcenter, costcenternumber, costcentername,costobject,"
					+ "totalamount,"
					+ "totalfinish_matdiff,"
					+ "totalfinish_mancdiff,"
					+ "totalfinish_orderdiff,"
					+ "totalfinish_invoicediff,"
					+ "totalfinish_feediff,"
					+ "totalfinish_unabsorbdiff,"
					+ "totalfinish_costupdatedif,"
					+ "totalfinish_factcost,"
					+ "currper_matdiff ,"
					+ "currper_mancdiff,"
					+ "currper_orderdiff,"
					+ "currper_invoicediff,"
					+ "currper_feediff,"
					+ "currper_unabsorbdiff,"
					+ "currper_costupdatediff,"
					+ "currper_factcost,"
					+ "0 seqcol").split(",");
		}
		else if (joinNum == 2) {
			columns = "pdstartqty, pdstartamount, pdcurrqty, pdcurramount, pdcompqty, pdcompanount, pdendqty,pdendamount,totalqty,stdamount".split(",");
		}
		return columns;
	}

	/**
	 * Any differType other than "1" selects period type '2'. The condition is added to the passed
	 * filter, so the caller must not reuse that filter for the other type.
	 */
	private DataSet getDiffTypeDataSet(QFilter filter, String differType) {
		String algoKey = this.getClass().getName() + ".getDiffTypeDataSet";
		String selectFields = getQueryFields(0);
		if ("1".equals(differType)) {
			filter.and(new QFilter("priceentry.periodtype", "=", Character.valueOf('1')));
		}
		else {
			filter.and(new QFilter("priceentry.periodtype", "=", Character.valueOf('2')));
		}
		return QueryServiceHelper.queryDataSet(algoKey, "sca_calcresult", selectFields, new QFilter[] { filter }, null);
	}

	/**
	 * Modes 1 and 2 are the left and right projections of the period join in query. Mode 3 is the
	 * left projection of the ratio join, and mode 4 is the projection after grouping. Any other
	 * value returns null.
	 */
	private String[] getReportColumn(int joinNum) {
		String[] columns = null;
		if (joinNum == 1) {
			columns = ("period, periodname, costcenter, costcenternumber, costcentername,"
					+ "costelement,costsubelement,pmaterial, materialno,model,bomversion,auxpty,"
					+ "costobject,unit,pdstartqty, pdstartamount, pdcurrqty, pdcurramount, pdcompqty, "
					+ "pdcompanount, pdendqty, pdendamount,"
					+ "totalamount,"
					+ "matdiff currper_matdiff ,"
					+ "mancdiff currper_mancdiff,"
					+ "orderdiff currper_orderdiff,"
					+ "invoicediff currper_invoicediff,"
					+ "feediff currper_feediff,"
					+ "unabsorbdiff currper_unabsorbdiff,"
					+ "costupdatediff currper_costupdatediff,"
					+ "factcost currper_factcost,"
					+ "0 seqcol,orderbyfield").split(",");
		}
		else if (joinNum == 2) {
			// totalqty and stdamount are taken from the type-2 side only, because mode 1 does not
			// select them.
			columns = ("totalqty,stdamount,"
					+ "matdiff totalfinish_matdiff ,"
					+ "mancdiff totalfinish_mancdiff,"
					+ "orderdiff totalfinish_orderdiff,"
					+ "invoicediff totalfinish_invoicediff,"
					+ "feediff totalfinish_feediff,"
					+ "unabsorbdiff totalfinish_unabsorbdiff,"
					+ "costupdatediff totalfinish_costupdatedif,"
					+ "factcost totalfinish_factcost").split(",");
		}
		else if (joinNum == 3) {
			// Mode 3 passes seqcol and orderbyfield through unchanged. calcSubColmnStr then
			// overwrites orderbyfield with the +2 formula.
			columns = ("period, periodname, costcenter, costcenternumber, costcentername,costelement,costsubelement,"
					+ "pmaterial, materialno,model,bomversion,auxpty,costobject,unit,pdstartqty, "
					+ "pdstartamount, pdcurrqty, pdcurramount, pdcompqty, pdcompanount, pdendqty, "
					+ "pdendamount,totalamount, "
					+ "currper_matdiff , "
					+ "currper_mancdiff, "
					+ "currper_orderdiff, "
					+ "currper_invoicediff, "
					+ "currper_feediff, "
					+ "currper_unabsorbdiff, "
					+ "currper_costupdatediff, "
					+ "currper_factcost, "
					+ "seqcol,orderbyfield,totalqty,stdamount, totalfinish_matdiff , "
					+ "totalfinish_mancdiff, totalfinish_orderdiff, totalfinish_invoicediff, totalfinish_feediff, "
					+ "totalfinish_unabsorbdiff, totalfinish_costupdatedif, totalfinish_factcost").split(",");
		}
		else if (joinNum == 4) {
			// Adds the constant seqcol and recomputes orderbyfield, because the grouping above
			// removed both of them.
			columns = ("period, periodname, costcenter, costcenternumber, costcentername,costelement,costsubelement,"
					+ "pmaterial, materialno,model,bomversion,auxpty,costobject,unit,pdstartqty, "
					+ "pdstartamount, pdcurrqty, pdcurramount, pdcompqty, pdcompanount, pdendqty, "
					+ "pdendamount,totalamount,matdiff  ,mancdiff ,orderdiff ,invoicediff ,feediff "
					+ ",unabsorbdiff ,costupdatediff ,factcost ,"
					+ "0 seqcol,totalqty,stdamount, (period +costcenter+costobject+ 2) AS orderbyfield").split(",");
		}
		return columns;
	}

	/**
	 * 分组合并相同的数据，总量字段求和
	 */
	private DataSet groupSumSameData(DataSet dataSet) {
		// Rows that share all fourteen descriptive keys are merged into one, with every amount,
		// quantity and difference summed. Because orderbyfield and seqcol are not kept by the
		// grouping, getReportColumn(4) adds them back.
		DataSet resultDataSet = dataSet.groupBy(new String[] { "period", "periodname", "costcenter", "costcenternumber", "costcentername", "costelement", "costsubelement", "costobject", "unit",
				"pmaterial", "materialno", "model", "bomversion", "auxpty" }).sum("pdstartqty").sum("pdstartamount").sum("pdcurrqty").sum("pdcurramount").sum("pdcompqty").sum("pdcompanount")
				.sum("pdendqty").sum("pdendamount").sum("totalamount").sum("matdiff").sum("mancdiff").sum("orderdiff").sum("invoicediff").sum("feediff").sum("unabsorbdiff").sum("costupdatediff")
				.sum("factcost").sum("totalqty").sum("stdamount").finish().select(this.getReportColumn(4));
		return resultDataSet;
	}

	/**
	 * 是否显示差异明细
	 */
	private Boolean isShowDetail(ReportQueryParam reportQueryParam) {
		FilterInfo filterInfo = reportQueryParam.getFilter();
		// The value of the isshowdetail filter item is cast to Boolean and returned as it is.
		return (Boolean) CalcRptHelper.getFilterItemValue(filterInfo, "isshowdetail");
	}

}
