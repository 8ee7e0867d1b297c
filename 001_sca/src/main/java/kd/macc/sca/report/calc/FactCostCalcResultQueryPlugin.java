/*
 * Builds the rows of a cost calculation result report from the "sca_calcresult" entity. It runs
 * two price-entry queries, one for period type '1' and one for period type '2', and groups each by
 * cost object, summing its difference columns. These two sets are inner-joined and prefixed as
 * currper_ and totalfinish_ columns, then inner-joined to end-of-period quantities and amounts
 * read from the entry entity. getAllDataSet finally appends cost-center subtotal rows and period
 * total rows and sorts everything into report order. Column names and their order must stay
 * aligned across getReportColumn and the two subtotal select lists, because the final union
 * matches them.
 */
package kd.macc.sca.report.calc;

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

public class FactCostCalcResultQueryPlugin extends AbstractReportListDataPlugin {
    /**
     * Projection used after grouping the price-entry rows; its names are the source columns that
     * getReportColumn groups 1 and 2 rename.
     */
    public final static String queryColumnStr =
        "period, periodname, costcenter, costcenternumber, costcentername, costobject,material,auxpty,unit, matdiff,mancdiff,orderdiff,invoicediff,feediff,unabsorbdiff,costupdatediff,factcost";

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object ojb) throws Throwable {

        // getDiffTypeDataSet appends its period-type condition to the filter it receives and
        // ignores the return of and, so each call gets its own copy; sharing one filter would put
        // both period types on the second query.
        QFilter qFilter = CalcRptHelper.getQFilter(reportQueryParam, false);
        DataSet curPeriodDataSet = getDiffTypeDataSet(qFilter.copy(), "1");// 当前期间
        DataSet totalDataSet = getDiffTypeDataSet(qFilter.copy(), "2");// 累计
        DataSet curPeriodGroupDataSet = groupByCostObject(curPeriodDataSet);
        DataSet totalGroupDataSet = groupByCostObject(totalDataSet);
        DataSet finalDataSet = getFinalDataSet(reportQueryParam);

        // The inner join keeps a cost object only when both period types produced a row with the
        // same keys; material and auxpty are not join keys and are taken from the type '1' side.
        DataSet joinDataSet = curPeriodGroupDataSet.join(totalGroupDataSet, JoinType.INNER).on("period", "period")
            .on("periodname", "periodname").on("costcenter", "costcenter").on("costcenternumber", "costcenternumber")
            .on("costcentername", "costcentername").on("costobject", "costobject").on("unit", "unit")
            .select(getReportColumn(1), getReportColumn(2)).finish();

        // A second inner join drops cost objects that lack an end-of-period result; the selected
        // columns come from groups 3 and 4, which fixes the column order the union later relies
        // on.
        joinDataSet = finalDataSet.join(joinDataSet, JoinType.INNER).on("period", "period").on("periodname", "periodname")
            .on("costcenter", "costcenter").on("costcenternumber", "costcenternumber")
            .on("costcentername", "costcentername").on("costobject", "costobject").on("unit", "unit")
            .select(getReportColumn(3), getReportColumn(4)).finish();
        return getAllDataSet(joinDataSet);
    }

    // 根据成本对象分组
    private DataSet groupByCostObject(DataSet dataSet) {
        // Several price entries with the same nine keys collapse into one row whose difference
        // columns are summed.
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(
            new String[] {"period", "periodname", "costcenter", "costcenternumber", "costcentername", "costobject",
                "material", "auxpty", "unit"});
        GroupbyDataSet sumDataSet = groupbyDataSet.sum("matdiff").sum("mancdiff").sum("orderdiff").sum("invoicediff")
            .sum("feediff").sum("unabsorbdiff").sum("costupdatediff").sum("factcost");
        return sumDataSet.finish().select(queryColumnStr);
    }

    private DataSet getAllDataSet(DataSet dataSet) {
        // The localized label is written into a text column of the summary rows so they can be
        // told apart from detail rows in the report.
        String total = ResManager.loadKDString("小计", "FactCostCalcResultQueryPlugin_0", "macc-sca-form", new Object[0]);
        // dataSet is read three times here (two groupings and the union), so each grouping works
        // on its own copy.
        GroupbyDataSet groupbyCostCenterDataSet =
            dataSet.copy().groupBy(new String[] {"period", "costcenter"});
        // Only amounts are summed; quantities are not meaningful across cost objects and are set
        // to 0 in the summary select.
        groupbyCostCenterDataSet = groupbyCostCenterDataSet.sum("pdstartamount").sum("pdcurramount")
            .sum("pdcompanount").sum("pdendamount").sum("totalamount").sum("stdamount").sum("currper_matdiff")
            .sum("currper_mancdiff").sum("currper_orderdiff").sum("currper_invoicediff").sum("currper_feediff")
            .sum("currper_unabsorbdiff").sum("currper_costupdatediff").sum("currper_factcost")
            .sum("totalfinish_matdiff").sum("totalfinish_mancdiff").sum("totalfinish_orderdiff")
            .sum("totalfinish_invoicediff").sum("totalfinish_feediff").sum("totalfinish_unabsorbdiff")
            .sum("totalfinish_costupdatedif").sum("totalfinish_factcost");
        DataSet costCenterSumDataSet = getgroupbyCostCenterDataSet(groupbyCostCenterDataSet, total);

        GroupbyDataSet groupbyPeriodDataSet = dataSet.copy().groupBy(new String[] {"period"});
        groupbyPeriodDataSet = groupbyPeriodDataSet.sum("pdstartamount").sum("pdcurramount").sum("pdcompanount")
            .sum("pdendamount").sum("totalamount").sum("stdamount").sum("currper_matdiff").sum("currper_mancdiff")
            .sum("currper_orderdiff").sum("currper_invoicediff").sum("currper_feediff").sum("currper_unabsorbdiff")
            .sum("currper_costupdatediff").sum("currper_factcost").sum("totalfinish_matdiff")
            .sum("totalfinish_mancdiff").sum("totalfinish_orderdiff").sum("totalfinish_invoicediff")
            .sum("totalfinish_feediff").sum("totalfinish_unabsorbdiff").sum("totalfinish_costupdatedif")
            .sum("totalfinish_factcost");

        DataSet periodSumDataSet = getgroupbyPeriodDataSet(groupbyPeriodDataSet, total);

        // Union matches columns by position, so detail, cost-center and period rows must list
        // identical columns in the same order, ending with seqcol.
        DataSet unionDataSet = dataSet.union(costCenterSumDataSet).union(periodSumDataSet);
        // With positive ids, descending costcenter and costobject put each subtotal after its
        // details; for example, cost center 5 with objects 12 and 11 yields (5,12,seq 0),
        // (5,11,seq 0), (5,0,seq 1), then the period row (0,0,seq 2).
        return unionDataSet.orderBy(new String[] {"period", "costcenter desc", "costobject desc", "seqcol"});
    }

    private DataSet getgroupbyCostCenterDataSet(GroupbyDataSet groupbyCostCenterDataSet, String total) {
        // Cost-center subtotal row: the label goes in costcenternumber, ids and quantities become
        // 0 and seqcol is 1; the label is concatenated inside quotes into the expression.
        return groupbyCostCenterDataSet.finish().select(
            "period,'' AS periodname,costcenter,'" + total
                + "' AS costcenternumber,'' AS costcentername,0 AS costobject,0 AS material,0 AS auxpty,0 AS unit,"
                + "0 AS pdstartqty, pdstartamount, 0 AS pdcurrqty, pdcurramount, 0 AS pdcompqty, pdcompanount, 0 AS pdendqty,"
                + "pdendamount,0 AS totalqty,totalamount,stdamount,currper_matdiff,"
                + "currper_mancdiff,currper_orderdiff,currper_invoicediff,currper_feediff,currper_unabsorbdiff,"
                + "currper_costupdatediff,currper_factcost,totalfinish_matdiff,totalfinish_mancdiff,"
                + "totalfinish_orderdiff,totalfinish_invoicediff,totalfinish_feediff,totalfinish_unabsorbdiff,"
                + "totalfinish_costupdatedif,totalfinish_factcost,1 AS seqcol");
    }

    private DataSet getgroupbyPeriodDataSet(GroupbyDataSet groupbyPeriodDataSet, String total) {
        // Period total row: the label goes in periodname, costcenter is 0 so it sorts after every
        // cost center, and seqcol is 2.
        return groupbyPeriodDataSet.finish().select("period,'" + total
            + "' AS periodname,0 AS costcenter,'' AS costcenternumber,'' AS costcentername,0 AS costobject,"
            + "0 AS material,0 AS auxpty,0 AS unit,0 AS pdstartqty, pdstartamount, 0 AS pdcurrqty, pdcurramount,"
            + " 0 AS pdcompqty, pdcompanount, 0 AS pdendqty, pdendamount,0 AS totalqty,totalamount,stdamount,"
            + "currper_matdiff,currper_mancdiff,currper_orderdiff,currper_invoicediff,currper_feediff,"
            + "currper_unabsorbdiff,currper_costupdatediff,currper_factcost,totalfinish_matdiff,"
            + "totalfinish_mancdiff,totalfinish_orderdiff,totalfinish_invoicediff,"
            + "totalfinish_feediff,totalfinish_unabsorbdiff,totalfinish_costupdatedif,"
            + "totalfinish_factcost,2 AS seqcol");
    }

    private String getQueryFields() {
        // Several priceentry fields are renamed here (mfgfeediff to mancdiff, receiptdiff to
        // invoicediff, unabsorbfeediff to unabsorbdiff), and later code uses only these aliases.
        String selectFields = "period AS period, period.name AS periodname," + "costcenter AS costcenter,"
            + "costcenter.number AS costcenternumber," + "costcenter.name AS costcentername,"
            + "costobject AS costobject,costobject.material AS material,costobject.auxpty AS auxpty,"
            + "costobject.material.baseunit AS unit, priceentry.matdiff AS matdiff,"
            + "priceentry.mfgfeediff AS mancdiff,priceentry.orderdiff AS orderdiff,"
            + "priceentry.receiptdiff AS invoicediff,priceentry.feediff AS feediff,"
            + "priceentry.unabsorbfeediff AS unabsorbdiff,priceentry.costupdatediff AS costupdatediff,"
            + "priceentry.factcost AS factcost";
        return selectFields;
    }

    private DataSet getDiffTypeDataSet(QFilter qFilter, String differType) {
        String algoKey = this.getClass().getName() + ".getDiffTypeDataSet";
        String selectFields = getQueryFields();
        // Only "1" selects period type '1'; any other value, including null, falls through to type
        // '2'.
        if ("1".equals(differType)) {
            qFilter.and(new QFilter("priceentry.periodtype", "=", Character.valueOf('1')));
        } else {
            qFilter.and(new QFilter("priceentry.periodtype", "=", Character.valueOf('2')));
        }

        // No sort order is passed, since the rows are grouped and reordered later.
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "sca_calcresult", selectFields,
            new QFilter[] {qFilter}, null);
        return dataSet;
    }

    private String[] getReportColumn(int fieldGroup) {
        // Each element is a "source alias" or "expression AS alias" spec produced by splitting on
        // commas; a group outside 1 to 4 returns null.
        String[] columns = null;
        if (fieldGroup == 1) {
            // Keys come from the type '1' side, and its differences are renamed with the currper_
            // prefix.
            columns =
                "period, periodname, costcenter, costcenternumber, costcentername, costobject,material,auxpty,unit,matdiff currper_matdiff ,mancdiff currper_mancdiff,orderdiff currper_orderdiff,invoicediff currper_invoicediff,feediff currper_feediff,unabsorbdiff currper_unabsorbdiff,costupdatediff currper_costupdatediff,factcost currper_factcost"
                    .split(",");
        } else if (fieldGroup == 2) {
            // The alias totalfinish_costupdatedif must be spelled the same way in getAllDataSet
            // and both summary selects, or the sums and the union will not find it.
            columns =
                "matdiff totalfinish_matdiff ,mancdiff totalfinish_mancdiff,orderdiff totalfinish_orderdiff,invoicediff totalfinish_invoicediff,feediff totalfinish_feediff,unabsorbdiff totalfinish_unabsorbdiff,costupdatediff totalfinish_costupdatedif,factcost totalfinish_factcost"
                    .split(",");
        } else if (fieldGroup == 3) {
            // These columns come from finalDataSet, the left side of the second join, including
            // its keys.
            columns =
                "period, periodname, costcenter, costcenternumber, costcentername, costobject,material,auxpty,unit,pdstartqty,pdstartamount,pdcurrqty,pdcurramount,pdcompqty,pdcompanount,pdendqty,pdendamount,totalqty,totalamount,stdamount"
                    .split(",");
        } else if (fieldGroup == 4) {
            // The constant seqcol 0 marks detail rows, ahead of subtotal 1 and period total 2 when
            // ties are sorted.
            columns =
                "currper_matdiff,currper_mancdiff,currper_orderdiff,currper_invoicediff,currper_feediff,currper_unabsorbdiff,currper_costupdatediff,currper_factcost,totalfinish_matdiff,totalfinish_mancdiff,totalfinish_orderdiff,totalfinish_invoicediff,totalfinish_feediff,totalfinish_unabsorbdiff,totalfinish_costupdatedif,totalfinish_factcost,0 AS seqcol"
                    .split(",");
        }
        return columns;
    }

    // 标准成本期末结果
    private DataSet getFinalDataSet(ReportQueryParam reportQueryParam) {
        // The filter is built with the flag set to true, unlike the price-entry queries, and is
        // read through ORM rather than QueryServiceHelper.
        QFilter qFilter = CalcRptHelper.getQFilter(reportQueryParam, true);
        ORM orm = ORM.create();
        String algoKey = this.getClass().getName() + ".getFinalDataSet";
        String selectFields = getStdCostFinalResultFields();
        DataSet dataSet = orm.queryDataSet(algoKey, "sca_calcresult", selectFields, new QFilter[] {qFilter});
        return getFinalResultGroupByCostObject(dataSet);
    }

    /**
     * entryentity.stdqty is exposed as totalqty, the name the grouping, the join columns and the
     * summary rows all use.
     */
    private String getStdCostFinalResultFields() {
        String fields =
            "period AS period, period.name AS periodname," + "costcenter AS costcenter,"
                + "costcenter.number AS costcenternumber," + "costcenter.name AS costcentername,"
                + "costobject AS costobject,costobject.material AS material,costobject.auxpty AS auxpty,"
                + "costobject.material.baseunit AS unit, entryentity.pdstartqty AS pdstartqty,"
                + "entryentity.pdstartamount AS pdstartamount,entryentity.pdcurrqty AS pdcurrqty,"
                + "entryentity.pdcurramount AS pdcurramount,entryentity.pdcompqty AS pdcompqty,"
                + "entryentity.pdcompanount AS pdcompanount," + "entryentity.pdendqty AS pdendqty,"
                + "entryentity.pdendamount AS pdendamount,entryentity.stdqty AS totalqty,"
                + "entryentity.totalamount AS totalamount,entryentity.stdamount AS stdamount";
        return fields;
    }

    private DataSet getFinalResultGroupByCostObject(DataSet dataSet) {
        // Grouping uses the same nine keys as groupByCostObject, so the join in query can match
        // rows one to one on its seven join keys.
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(
            new String[] {"period", "periodname", "costcenter", "costcenternumber", "costcentername", "costobject",
                "material", "auxpty", "unit"});
        GroupbyDataSet sumDataSet =
            groupbyDataSet.sum("pdstartqty").sum("pdstartamount").sum("pdcurrqty").sum("pdcurramount")
                .sum("pdcompqty").sum("pdcompanount").sum("pdendqty").sum("pdendamount").sum("totalqty")
                .sum("totalamount").sum("stdamount");
        // The select restores a fixed column order after the grouping; the order must match
        // getReportColumn group 3.
        String selectColumnStr =
            "period, periodname, costcenter, costcenternumber, costcentername, costobject,material,auxpty,unit,"
                + "pdstartqty, pdstartamount, pdcurrqty, pdcurramount, pdcompqty, pdcompanount, "
                + "pdendqty, pdendamount, totalqty,totalamount,stdamount";
        return sumDataSet.finish().select(selectColumnStr);
    }
}
