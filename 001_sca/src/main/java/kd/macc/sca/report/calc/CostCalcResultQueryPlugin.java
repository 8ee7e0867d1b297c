/*
 * Builds the rows of a cost calculation result report from sca_calcresult bills, one row per bill
 * entry, and regroups them per cost object with amounts summed. query() filters by the report
 * parameters, and by the user's permitted production orgs when the org uses multiple factories. It
 * then left-joins each cost object's summed exchange difference for the period and appends
 * cost-center subtotal and period total rows from the private helpers. Detail, subtotal and total
 * rows share one column layout and are told apart by seqcol (0, 1, 2), which also drives the final
 * sort.
 */
package kd.macc.sca.report.calc;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;

public class CostCalcResultQueryPlugin extends AbstractReportListDataPlugin {

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable {
		// 根据查询参数构建过滤条件
		QFilter filter = CalcRptHelper.getQFilter(reportQueryParam, true);
		// The org id is read from this plugin's own query parameter rather than from
		// reportQueryParam; filter, built just above, is then extended in place.
		long orgId = this.getQueryParam().getFilter().getLong("org");
		// 若是启用多工厂组织，需要过滤工厂权限
		if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
			// Only in the multi-factory case is costobject.manuorg limited to the production orgs
			// this user may access for the sca_calcresultrpt report.
			List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, "sca_calcresultrpt");
			filter.and("costobject.manuorg", "in", manuOrg);
		}

		// 查询字段
		ORM orm = ORM.create();
		// One algo key is shared by both queries in this method.
		String algoKey = this.getClass().getName() + ".query";
		String selectFields = getQueryFields();
		
		DataSet dataSet = orm.queryDataSet(algoKey, "sca_calcresult", selectFields, new QFilter[] { filter });
		// Entries that agree on all fourteen key fields collapse into one row, with their
		// quantities and amounts added.
		dataSet = groupByCostObject(dataSet);
		
		// 取本期汇兑差额
		QFilter fxfilter = CalcRptHelper.getQFilter(reportQueryParam, false);
		fxfilter.and(new QFilter("entryentity.difftype", "=", "3")); //成本差额类型 “汇兑”
		DataSet dataSet_update = QueryServiceHelper.queryDataSet(algoKey, "sca_calcresult","currency AS currencyid,period,costobject,costobject.manuorg AS entrymanuorg,entryentity.pdcurramount AS curupdatediff", new QFilter[] { fxfilter }, null);
		// The sum is grouped on four keys, but the join uses only costobject and period; every
		// detail row is kept even when it has no exchange difference.
		dataSet_update = dataSet_update.groupBy(new String[] {"currencyid", "period", "costobject","entrymanuorg"}).sum("curupdatediff").finish();
		//关联本期汇兑差额
		dataSet = dataSet.join(dataSet_update, JoinType.LEFT).on("costobject", "costobject").on("period", "period")
		.select(dataSet.getRowMeta().getFieldNames(), new String[] { "curupdatediff" }).finish();
		
		// 增加汇总行
		return getAllDataSet(dataSet);
	}
	
	/**
	 * 按成本核算对象、币别、期间再次分组合计
	 */
	private DataSet groupByCostObject(DataSet dataSet) {
		GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[] { "currencyid", "period", "periodname", "costaccount","bizstatus","costcenter",
				"costcenternumber", "costcentername", "objnumber", "costobject", "entrymanuorg", "material", "auxpty","unit" });
		GroupbyDataSet sumDataSet = groupbyDataSet.sum("pdstartqty").sum("pdstartamount").sum("pdcurrqty").sum("pdcurramount").sum("pdcompqty")
				.sum("pdcompanount").sum("pdendqty").sum("pdendamount").sum("totalqty").sum("totalamount").sum("stdamount").sum("diff").sum("totalupdatediff");
		// This column order, with seqcol 0 followed by the joined curupdatediff, must match the
		// subtotal and total selects so that union in getAllDataSet lines up.
		return sumDataSet.finish().select("currencyid, period, periodname, costaccount, costcenter, costcenternumber, costcentername,bizstatus,"
				+ "objnumber, costobject,entrymanuorg,material,auxpty,unit,pdstartqty, pdstartamount, pdcurrqty, pdcurramount, pdcompqty, pdcompanount, pdendqty,"
				+ " pdendamount, totalqty, totalamount, stdamount, diff,totalupdatediff,0 AS seqcol");
	}
	
	/**
	 * 按成本中心、期间生成小计、合计行
	 */
	private DataSet getAllDataSet(DataSet dataSet) {
		// One label serves both summary kinds: it is placed in costcenternumber for subtotals and
		// in periodname for totals.
		String total = ResManager.loadKDString("小计", "CostCalcResultQueryPlugin_0", "macc-sca-form");
		// 成本中心小计
		GroupbyDataSet groupbyCostCenterDataSet = dataSet.copy().groupBy(new String[] { "currencyid", "period", "costcenter" });
		// Only amount columns are summed; the helpers emit 0 for every quantity column of summary
		// rows.
		groupbyCostCenterDataSet = groupbyCostCenterDataSet.sum("pdstartamount").sum("pdcurramount").sum("pdcompanount").sum("pdendamount")
				.sum("totalamount").sum("stdamount").sum("diff").sum("totalupdatediff").sum("curupdatediff");
		DataSet costCenterSumDataSet = getgroupbyCostCenterDataSet(groupbyCostCenterDataSet, total);
		
		// 合计
		GroupbyDataSet groupbyPeriodDataSet = dataSet.copy().groupBy(new String[] { "currencyid", "period" });
		groupbyPeriodDataSet = groupbyPeriodDataSet.sum("pdstartamount").sum("pdcurramount").sum("pdcompanount").sum("pdendamount").sum("totalamount")
				.sum("stdamount").sum("diff").sum("totalupdatediff").sum("curupdatediff");
		DataSet periodSumDataSet = getgroupbyPeriodDataSet(groupbyPeriodDataSet, total);
		
		//汇总数据集
		DataSet unionDataSet = dataSet.union(costCenterSumDataSet).union(periodSumDataSet);
		// seqcol字段:汇总行排序用,为1表小计行,为2表合计行(合计行在小计行下面)
		return unionDataSet.orderBy(new String[] { "period", "costcenter desc", "seqcol", "objnumber" });
	}
	
	/**
	 * 按成本中心、期间生成小计行
	 */
	private DataSet getgroupbyCostCenterDataSet(GroupbyDataSet groupbyCostCenterDataSet, String total) {
		// Text columns become empty strings and id and quantity columns become 0, giving the
		// subtotal the detail row shape with costcenter kept as the grouping key.
		return groupbyCostCenterDataSet.finish()
				.select("currencyid,period,'' AS periodname,0 AS costaccount,costcenter,'" + total
						+ "' AS costcenternumber,'' AS costcentername,'' as bizstatus,'' AS objnumber,0 AS costobject,0 AS entrymanuorg,0 AS material,0 AS auxpty,0 AS unit,"
								+ "0 AS pdstartqty,pdstartamount,0 AS pdcurrqty,pdcurramount,0 AS pdcompqty,pdcompanount,0 AS pdendqty,pdendamount,0 AS totalqty,"
								+ "totalamount,stdamount,diff,totalupdatediff,1 AS seqcol,curupdatediff");
	}
	
	/**
	 * 按期间生成合计行
	 */
	private DataSet getgroupbyPeriodDataSet(GroupbyDataSet groupbyPeriodDataSet, String total) {
		// The total row sets costcenter to 0 and seqcol to 2 and carries the label in periodname.
		return groupbyPeriodDataSet.finish()
				.select("currencyid,period,'" + total
						+ "' AS periodname,0 AS costaccount,0 AS costcenter,'' AS costcenternumber,'' AS costcentername,'' as bizstatus,'' AS objnumber,0 AS costobject,0 AS entrymanuorg,0 AS material,0 AS auxpty,0 AS unit,"
								+ "0 AS pdstartqty,pdstartamount,0 AS pdcurrqty,pdcurramount,0 AS pdcompqty,pdcompanount,0 AS pdendqty,pdendamount,0 AS totalqty,"
								+ "totalamount,stdamount,diff,totalupdatediff, 2 AS seqcol,curupdatediff");
	}

	private String getQueryFields() {
		// costobject and its material, auxiliary property and unit come from entryentity.obj,
		// while entrymanuorg comes from the header field costobject.
		String fields = "currency AS currencyid,period AS period, period.name AS periodname,costcenter AS costcenter,bizstatus,costaccount,costcenter.number AS costcenternumber,"
					+ "costcenter.name AS costcentername,entryentity.obj.billno objnumber,entryentity.obj AS costobject,costobject.manuorg.id AS entrymanuorg,entryentity.obj.material AS material,"
					+ "entryentity.obj.auxpty AS auxpty,entryentity.obj.material.baseunit AS unit, entryentity.pdstartqty AS pdstartqty,entryentity.pdstartamount AS pdstartamount,"
					+ "entryentity.pdcurrqty AS pdcurrqty,entryentity.pdcurramount AS pdcurramount,entryentity.pdcompqty AS pdcompqty,entryentity.pdcompanount AS pdcompanount,"
					+ "entryentity.pdendqty AS pdendqty,entryentity.pdendamount AS pdendamount,entryentity.totalqty AS totalqty,entryentity.totalamount AS totalamount,"
					+ "entryentity.stdamount AS stdamount,entryentity.diff AS diff,entryentity.costupdatediffamt AS totalupdatediff";
		return fields;
	}
}
