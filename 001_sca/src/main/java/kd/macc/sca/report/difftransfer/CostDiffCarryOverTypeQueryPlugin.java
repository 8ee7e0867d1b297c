/*
 * Produces the rows of the cost-difference carry-over report from difference bills. query reads
 * bill entries matching the form's filters and merges entries that share every descriptive column.
 * It then appends subtotal rows per cost center and per period, plus one grand total. seqcol marks
 * each row kind: 0 for detail, 1 for cost-center subtotal, 2 for period subtotal and 3 for total.
 * The final sort uses seqcol with period and cost center to place subtotals after their detail
 * rows.
 */
package kd.macc.sca.report.difftransfer;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.PeriodHelper;

public class CostDiffCarryOverTypeQueryPlugin extends AbstractReportListDataPlugin {

  public DataSet query(ReportQueryParam reportQueryParam, Object obj) throws Throwable {
    ORM orm = ORM.create();
    // The algo key identifies this query to the data engine by class name plus ".query".
    String algoKey = this.getClass().getName() + ".query";
    String selectFields = getQueryFields();
    QFilter filter = getQFilter(reportQueryParam);
    DataSet dataSet =
        orm.queryDataSet(algoKey, "sca_prodiffbill", selectFields, new QFilter[] {filter});

    // Merging comes before subtotalling, so each detail key appears as a single row in the output.
    dataSet = mergeSameItem(dataSet);

    DataSet resultSet = getAllDataSet(dataSet);
    // Within a period and cost center, seqcol 0 sorts before 1. The period subtotal has cost
    // center 0 and the total has period 0, so with positive ids they fall after the rows they sum
    // in descending order.
    return resultSet.orderBy(new String[] {"period desc", "costcentercol desc", "seqcol"});
  }

  private DataSet getAllDataSet(DataSet dataSet) {
    String subtotal = ResManager.loadKDString("小计", "CostDiffCarryOverTypeQueryPlugin_0",
        "macc-sca-form", new Object[0]);
    String total = ResManager.loadKDString("合计", "CostDiffCarryOverTypeQueryPlugin_1",
        "macc-sca-form", new Object[0]);

    GroupbyDataSet groupbyDataSet =
        dataSet.copy().groupBy(new String[] {"period", "costcentercol", "periodname", "costcenternumber",
            "costcentername"});
    DataSet groupByCostCenterDataSet = getGroupDataSet(groupbyDataSet, subtotal, "costcenter");

    groupbyDataSet = dataSet.copy().groupBy(new String[] {"period", "periodname"});
    DataSet groupByPeriodDataSet = getGroupDataSet(groupbyDataSet, subtotal, "period");

    // A groupBy with no fields aggregates every row into one total row.
    groupbyDataSet = dataSet.copy().groupBy();
    DataSet totalDataSet = getGroupDataSet(groupbyDataSet, total, "");

    // Every part has the same 16 columns in the same order, as the union requires.
    DataSet resultSet = dataSet.union(groupByCostCenterDataSet).union(groupByPeriodDataSet)
        .union(totalDataSet);
    return resultSet;
  }

  /**
   * Sums the four amount columns per group and projects them into the detail layout with seqcol
   * set to 1, 2 or 3. The label goes into costcenternumber for cost-center rows and into
   * periodname otherwise. Any other groupField value returns null.
   */
  private DataSet getGroupDataSet(GroupbyDataSet groupbyDataSet, String total, String groupField) {
    DataSet resultSet = null;
    DataSet dataSet =
        groupbyDataSet.sum("beginperioddiff").sum("curperioddiff").sum("curperiodcarryover")
            .sum("endperioddiff").finish();
    if ("costcenter".equals(groupField)) {
      // The cost-center subtotal keeps its period and cost center ids, so the sort keeps it next
      // to its detail rows.
      resultSet = dataSet.select(
          "0 as accorg,0 as costaccountcol,period,costcentercol,'' as periodname,'" + total
              + "' as costcenternumber,'' as costcentername,'' as sourcebill ,'' as difftypecol, 0 as element,0 as subelement,beginperioddiff,curperioddiff,curperiodcarryover,endperioddiff,1 as seqcol");
    } else if ("period".equals(groupField)) {
      // The period subtotal keeps the period but zeroes the cost center.
      resultSet = dataSet.select(
          "0 as accorg,0 as costaccountcol,period,0 as costcentercol,'" + total
              + "' as periodname,'' as costcenternumber,'' as costcentername,'' as sourcebill ,'' as difftypecol, 0 as element,0 as subelement,beginperioddiff,curperioddiff,curperiodcarryover,endperioddiff,2 as seqcol");
    } else if ("".equals(groupField)) {
      // The grand total zeroes the period as well.
      resultSet = dataSet.select(
          "0 as accorg,0 as costaccountcol,0 as period,0 as costcentercol,'" + total
              + "' as periodname,'' as costcenternumber,'' as costcentername,'' as sourcebill ,'' as difftypecol, 0 as element,0 as subelement,beginperioddiff,curperioddiff,curperiodcarryover,endperioddiff,3 as seqcol");
    }
    return resultSet;
  }

  /**
   * 查询字段
   */
  private String getQueryFields() {
    // The aliases set the column names that grouping, unions and sorting rely on; 0 as seqcol
    // marks these as detail rows.
    String fields =
        "org as acctorg,costaccount as costaccountcol,period as period,costcenter as costcentercol,period.name as periodname,costcenter.number as costcenternumber,costcenter.name as costcentername,"
            + "sourcebill as sourcebill,entryentity.difftype as difftypecol,entryentity.element as element,entryentity.subelement as subelement,entryentity.entrystartamt as beginperioddiff,entryentity.entrycurdiffamt as curperioddiff,"
            + "entryentity.entrycurcarryamt as curperiodcarryover,entryentity.entryendamt as endperioddiff,0 as seqcol";

    return fields;
  }

  /**
   * 组装过滤条件
   */
  private QFilter getQFilter(ReportQueryParam reportQueryParam) {
    FilterInfo filterInfo = reportQueryParam.getFilter();

    Object value = CalcRptHelper.getFilterItemValue(filterInfo, "org");
    // Organization and cost account are exact matches on the single value chosen in the form.
    QFilter filter = new QFilter("org", "=", value);

    value = CalcRptHelper.getFilterItemValue(filterInfo, "costaccount");
    filter.and(new QFilter("costaccount", "=", value));

    FilterItemInfo filterItemInfo = filterInfo.getFilterItem("startperiod");
    DynamicObject startPeriod = (DynamicObject) filterItemInfo.getValue();

    filterItemInfo = filterInfo.getFilterItem("endperiod");
    DynamicObject endPeriod = (DynamicObject) filterItemInfo.getValue();
    // Period ids from start to end come from PeriodHelper and are matched with "in".
    List<Object> periodIds = PeriodHelper.getStart2EndAllPeriodIds(startPeriod, endPeriod);
    filter.and(new QFilter("period", "in", periodIds));

    String difftype = (String) CalcRptHelper.getFilterItemValue(filterInfo, "difftype");
    // The difference type filter holds comma-separated codes; for example, "A,B" becomes two codes
    // matched against the entry's difftype.
    String[] types = difftype.split(",");

    filter.and(new QFilter("entryentity.difftype", "in", types));

    value = CalcRptHelper.getFilterItemValue(filterInfo, "costcenter");
    // The cost center filter is optional and uses "in", so it accepts the selected value as given.
    if (value != null) {
      filter.and(new QFilter("costcenter", "in", value));
    }
    return filter;
  }

  private DataSet mergeSameItem(DataSet dataSet) {
    // The grouping key covers every non-amount column, so rows that differ only in amounts are
    // summed into one row.
    GroupbyDataSet groupbyDataSet = dataSet.groupBy(
        new String[] {"acctorg", "costaccountcol", "period", "costcentercol", "periodname",
            "costcenternumber", "costcentername", "sourcebill", "difftypecol", "element",
            "subelement"});
    DataSet ds =
        groupbyDataSet.sum("beginperioddiff").sum("curperioddiff").sum("curperiodcarryover")
            .sum("endperioddiff").finish();
    ds = ds.select("acctorg,costaccountcol,period,costcentercol,periodname,"
        + "costcenternumber,costcentername,sourcebill,difftypecol,element,subelement,beginperioddiff,curperioddiff,"
        + "curperiodcarryover,endperioddiff,0 as seqcol");
    return ds;
  }

}
