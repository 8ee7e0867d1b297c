/*
 * Builds a report over a range of periods from the difference-allocation results in
 * sca_diffcalcresult. getPeriods lists the range's period ids in date order, getRangeQFilter turns
 * the filter panel into the query filter, and for the detail views getMaterialGroups maps each
 * material to its group. query folds each result row into one output row per period and dimension
 * key, adding the measure columns the chosen difference types allow, and sumByPeriod can then
 * merge the periods. The rows are Object arrays laid out by getRowMeta, which is built once per
 * instance and cached in rowMeta.
 */
package kd.macc.sca.report.restore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.MaterialGroupHelper;

/**
 * 实际成本综合报表（sca_outlaycostscompreport）：起始期间至截止期间每个期间的差异分摊结果，按所选核算组织、成本账簿汇总。
 * The rows and columns are the ones OutlayCostsFormNewPlugin hides or shows; sca_diffcalcresult is read with the
 * select of the one-period OutlayCostsQueryPlugin.
 */
public class OutlayCostsCompQueryPlugin extends OutlayCostsQueryPlugin {

    /** The five groups of measures, in the order of the header quantities (qtyFields): start, current, completed, end, total. */
    private static final String[][] GROUPS = {startFields, currFields, compFields, endFields, totalFields};

    /**
     * The measures shown, by their index in the field arrays: quantity, amount, then the difference columns with their
     * difference type (P, Q, S, R, M, G, H, K, C, T). The last entry of the arrays (actcostupamt) is not shown.
     */
    private static final String[] MEASURE_TYPES = {null, null, "P", "Q", "S", "R", "M", "G", "H", "K", "C", "T"};

    /**
     * The first eighteen columns of every row, in this order; the measure columns follow them.
     */
    private static final String[] DIMENSIONS = {"period", "costcenter", "centernumber", "costobject", "costobjectnumber", "bizstatus",
            "entryproduct", "entryproductname", "elementname", "subelement", "materialgroup", "materialgroupname", "materialnumber",
            "materialname", "matversion", "auxpty", "baseunit", "bookcurrency"};

    /**
     * These dimensions are typed as strings in the row meta; every other dimension is a long.
     */
    private static final List<String> STRING_DIMENSIONS = Arrays.asList("centernumber", "costobjectnumber", "bizstatus",
            "entryproductname", "elementname", "materialgroupname", "materialnumber", "materialname");

    /**
     * Built lazily by getRowMeta and reused on every later call.
     */
    private RowMeta rowMeta;

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extra) throws Throwable {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        // Each period's place in this list becomes the prefix of its row keys, so the list order
        // sets the row order.
        List<Object> periods = getPeriods(filterInfo);
        QFilter filter = getRangeQFilter(filterInfo, periods);
        boolean isSubelement = filterInfo.getBoolean("issubelement");
        boolean isMaterialGroup = filterInfo.getBoolean("ismaterialgroup");
        // Grouping by material group implies the detail view, so group rows also take entry
        // quantities rather than header quantities.
        boolean isDetail = filterInfo.getBoolean("isdetail") || isMaterialGroup;
        int displaymodel = filterInfo.getInt("displaymodel");
        // A comma list such as "P,Q" keeps only the P and Q difference columns; an empty value
        // keeps none, leaving quantity and amount.
        List<String> diffTypes = StringUtils.isEmpty(filterInfo.getString("difftypes")) ? Collections.emptyList()
                : Arrays.asList(filterInfo.getString("difftypes").split(","));
        // Groups are looked up only for the detail views; otherwise every group lookup below
        // returns null.
        Map<Object, DynamicObject> groups = isDetail ? getMaterialGroups(filterInfo, filter) : Collections.emptyMap();

        // 每期一行：期间 + 显示维度 + 要素子要素（子项维度）+ 物料或物料分类（明细对比）
        Map<String, Object[]> periodRows = new TreeMap<>();
        // Holds key plus result id for each result whose header quantity was already added under
        // that key.
        Set<String> headCounted = new HashSet<>();
        // resultid is selected so that header quantities can be counted once per result.
        DataSet dataSet = ORM.create().queryDataSet(getClass().getName() + ".query", "sca_diffcalcresult",
                getQueryFields() + ",id AS resultid,entryproduct.name AS entryproductname", filter.toArray());
        for (Row row : dataSet) {
            // Null when the material has no group in the chosen standard; such rows then share the
            // null group key.
            DynamicObject group = groups.get(row.get("material"));
            // 显示模式 1（及其他值）按成本中心、成本对象、生产状况，2 按成本中心、产品，3 按产品
            List<Object> keys = new ArrayList<>();
            if (displaymodel == 2) {
                Collections.addAll(keys, row.get("costcenternumber"), row.get("costcenter"), row.get("productnumber"), row.get("entryproduct"));
            } else if (displaymodel == 3) {
                Collections.addAll(keys, row.get("productnumber"), row.get("entryproduct"));
            } else {
                Collections.addAll(keys, row.get("costcenternumber"), row.get("costcenter"), row.get("costobjectbillno"), row.get("costobject"),
                        row.get("bizstatus"));
            }
            // Rows in different currencies never merge.
            keys.add(row.get("bookcurrency"));
            if (isSubelement) {
                Collections.addAll(keys, row.get("elementnumber"), row.get("element"), row.get("subelementnumber"), row.get("subelement"));
            }
            if (isMaterialGroup) {
                Collections.addAll(keys, group == null ? null : group.get("groupnumber"), group == null ? null : group.get("group"));
            } else if (isDetail) {
                Collections.addAll(keys, row.get("materialnumber"), row.get("material"), row.get("matversion"), row.get("auxpty"), row.get("baseunit"));
            }
            // The period index is zero-padded to six digits so the TreeMap's string order matches
            // period order: the third period with center CC1 (id 41), object CO1 (id 61), status A
            // and currency 1 gives "000002|CC1@41@CO1@61@A@1"; a null value appears as "null".
            String key = String.format("%06d", periods.indexOf(row.get("period"))) + "|" + keys.stream().map(String::valueOf).collect(Collectors.joining("@"));
            Object[] values = periodRows.get(key);
            // The first entry row of a key fixes its dimension columns; later rows only add
            // measures.
            if (values == null) {
                values = newRow(row, group, displaymodel, isSubelement, isDetail, isMaterialGroup);
                periodRows.put(key, values);
            }
            for (int g = 0; g < GROUPS.length; g++) {
                // Index 0 is the quantity: detail rows add each entry's quantity here, other views
                // skip it and take the header quantity below.
                for (int i = isDetail ? 0 : 1; i < MEASURE_TYPES.length; i++) {
                    // Quantity and amount (null type) are always added; a difference column only
                    // when its type was selected.
                    if (MEASURE_TYPES[i] == null || diffTypes.contains(MEASURE_TYPES[i])) {
                        add(values, GROUPS[g][i], row.getBigDecimal(GROUPS[g][i]));
                    }
                }
            }
            // 产品数量取表头数量，每个分摊结果只计一次；子要素行不显示数量，物料行取分录数量
            if (!isSubelement && !isDetail && headCounted.add(key + "|" + row.get("resultid"))) {
                // headCounted.add returns false for the second and later entry rows of the same
                // result under the same key, so a result with three entries adds its header
                // quantities once; qtyFields[g] pairs with the quantity column of group g.
                for (int g = 0; g < GROUPS.length; g++) {
                    add(values, GROUPS[g][0], row.getBigDecimal(qtyFields[g]));
                }
            }
        }
        // The values are already copied into arrays, so the source is closed before the output is
        // built.
        dataSet.close();
        // Without summing, each period keeps its own row, in key order.
        Collection<Object[]> rows = filterInfo.getBoolean("issumbyperiod") ? sumByPeriod(periodRows) : periodRows.values();
        return Algo.create("macc.sca.rpt").createDataSet(rows.iterator(), getRowMeta());
    }

    /**
     * 按期间汇总：本期发生、本期完工相加；期初取范围内第一个期间，期末取最后一个期间，累计为第一个期间的累计加以后各期的本期发生。
     */
    private Collection<Object[]> sumByPeriod(Map<String, Object[]> periodRows) {
        // the keys begin with the period's place in the range, so each key's rows come one a period, in period order
        Map<String, Object[]> sums = new TreeMap<>();
        for (Map.Entry<String, Object[]> entry : periodRows.entrySet()) {
            // The period prefix is dropped, so the rows of one dimension key across periods share
            // one sum.
            String key = entry.getKey().substring(entry.getKey().indexOf('|') + 1);
            Object[] row = entry.getValue();
            Object[] sum = sums.get(key);
            if (sum == null) {
                // The first period's row is copied whole, which keeps its start and total figures;
                // the period column is cleared because the sum spans periods.
                sum = row.clone();
                sum[getListFieldIndex("period")] = null;
                sums.put(key, sum);
                continue;
            }
            // Runs over all twelve measures, including unselected ones, whose null values add
            // nothing.
            for (int i = 0; i < MEASURE_TYPES.length; i++) {
                add(sum, currFields[i], (BigDecimal) row[getListFieldIndex(currFields[i])]);
                add(sum, compFields[i], (BigDecimal) row[getListFieldIndex(compFields[i])]);
                // Total grows by each later period's current figure: a first-period total of 50
                // with later current figures 20 and 30 gives 100.
                add(sum, totalFields[i], (BigDecimal) row[getListFieldIndex(currFields[i])]);
                // End is overwritten by each later row, so it comes from the last period in which
                // the key has a row, even when that value is null.
                sum[getListFieldIndex(endFields[i])] = row[getListFieldIndex(endFields[i])];
            }
        }
        return sums.values();
    }

    private void add(Object[] values, String field, BigDecimal value) {
        // A null value leaves the cell unchanged; an empty cell takes the value directly.
        if (value != null) {
            int index = getListFieldIndex(field);
            values[index] = values[index] == null ? value : ((BigDecimal) values[index]).add(value);
        }
    }

    /** A new row with the dimensions of the entry row that the display model, sub-element and detail options keep. */
    private Object[] newRow(Row row, DynamicObject group, int displaymodel, boolean isSubelement, boolean isDetail, boolean isMaterialGroup) {
        // Sized to the whole row meta; columns not set here stay null.
        Object[] values = new Object[getRowMeta().getFields().length];
        values[getListFieldIndex("period")] = row.get("period");
        values[getListFieldIndex("entryproduct")] = row.get("entryproduct");
        values[getListFieldIndex("entryproductname")] = row.get("entryproductname");
        values[getListFieldIndex("bookcurrency")] = row.get("bookcurrency");
        // Display model 3 groups by product only, so the cost-center columns stay empty.
        if (displaymodel != 3) {
            values[getListFieldIndex("costcenter")] = row.get("costcenter");
            values[getListFieldIndex("centernumber")] = row.get("costcenternumber");
        }
        // Cost-object and status columns are filled only for display models other than 2 and 3.
        if (displaymodel != 2 && displaymodel != 3) {
            values[getListFieldIndex("costobject")] = row.get("costobject");
            values[getListFieldIndex("costobjectnumber")] = row.get("costobjectbillno");
            values[getListFieldIndex("bizstatus")] = row.get("bizstatus");
        }
        if (isSubelement) {
            values[getListFieldIndex("elementname")] = row.get("elementname");
            values[getListFieldIndex("subelement")] = row.get("subelement");
        }
        // Group columns are filled in both detail views when the material has a group.
        if (isDetail && group != null) {
            values[getListFieldIndex("materialgroup")] = group.get("group");
            values[getListFieldIndex("materialgroupname")] = group.get("groupname");
        }
        // Material columns appear only in the plain detail view, not when grouping by material
        // group.
        if (isDetail && !isMaterialGroup) {
            values[getListFieldIndex("materialnumber")] = row.get("materialnumber");
            values[getListFieldIndex("materialname")] = row.get("materialname");
            values[getListFieldIndex("matversion")] = row.get("matversion");
            values[getListFieldIndex("auxpty")] = row.get("auxpty");
            values[getListFieldIndex("baseunit")] = row.get("baseunit");
        }
        return values;
    }

    /** The ids of the periods from the start period to the end period (by begin date, of the start period's type), in order. */
    private static List<Object> getPeriods(FilterInfo filterInfo) {
        List<Object> periods = new ArrayList<>();
        // The start period's type limits the range to periods of that type.
        DynamicObject start = QueryServiceHelper.queryOne("bd_period", "begindate,periodtype",
                new QFilter[]{new QFilter("id", "=", getFilterItemValue(filterInfo, "startperiod"))});
        DynamicObject end = QueryServiceHelper.queryOne("bd_period", "begindate",
                new QFilter[]{new QFilter("id", "=", getFilterItemValue(filterInfo, "endperiod"))});
        // If either period is not found, the list is empty.
        if (start == null || end == null) {
            return periods;
        }
        QFilter filter = new QFilter("periodtype", "=", start.get("periodtype"));
        filter.and(new QFilter("begindate", ">=", start.getDate("begindate")));
        filter.and(new QFilter("begindate", "<=", end.getDate("begindate")));
        // Sorted by begin date: a start in January and an end in March give the ids of January,
        // February and March; an end before the start gives none.
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id", filter.toArray(), "begindate")) {
            periods.add(period.get("id"));
        }
        return periods;
    }

    /** The ids of a filter item: one base data, several (multi-select) or none. */
    private static List<Object> getIds(FilterInfo filterInfo, String propName) {
        Object value = getFilterItemValue(filterInfo, propName);
        if (value == null) {
            return Collections.emptyList();
        }
        // A multi-select value is copied into a new list; a single value becomes a one-element
        // list.
        return value instanceof Collection ? new ArrayList<>((Collection<?>) value) : Collections.singletonList(value);
    }

    /**
     * The filter of sca_diffcalcresult: the chosen orgs, cost accounts and the periods of the range; the cost centers,
     * cost objects, material groups and materials when chosen.
     */
    private static QFilter getRangeQFilter(FilterInfo filterInfo, List<Object> periods) {
        // Org, cost account and period conditions are always added, even when their lists are
        // empty.
        QFilter filter = new QFilter("org", "in", getIds(filterInfo, "org"));
        filter.and(new QFilter("costaccount", "in", getIds(filterInfo, "costaccount")));
        filter.and(new QFilter("period", "in", periods));
        List<Object> costCenters = getIds(filterInfo, "fcostcenter");
        if (!costCenters.isEmpty()) {
            filter.and(new QFilter("costcenter", "in", costCenters));
        }
        List<Object> costObjects = getIds(filterInfo, "fcostobject");
        if (!costObjects.isEmpty()) {
            filter.and(new QFilter("costobject", "in", costObjects));
        }
        DynamicObjectCollection materialGroups = filterInfo.getDynamicObjectCollection("mulmaterialgroup");
        // Materials classified under the chosen groups in the chosen standard; combined with a
        // material list below, a row must satisfy both conditions.
        if (materialGroups != null && !materialGroups.isEmpty()) {
            filter.and(new QFilter("entryentity.material", "in",
                    MaterialGroupHelper.getClassifiedMaterialId(materialGroups, false, filterInfo.getDynamicObject("materialgrpstd"))));
        }
        List<Object> materials = getIds(filterInfo, "materials");
        if (!materials.isEmpty()) {
            filter.and(new QFilter("entryentity.material", "in", materials));
        }
        return filter;
    }

    /** The material group of each material of the results, in the chosen group standard (group, groupnumber, groupname). */
    private static Map<Object, DynamicObject> getMaterialGroups(FilterInfo filterInfo, QFilter filter) {
        Map<Object, DynamicObject> groups = new HashMap<>();
        Set<Object> materials = new HashSet<>();
        // Uses the report's own filter, so only materials that appear in the results are looked
        // up.
        for (DynamicObject row : QueryServiceHelper.query("sca_diffcalcresult", "entryentity.material material", filter.toArray())) {
            materials.add(row.get("material"));
        }
        QFilter groupFilter = new QFilter("standard", "=", getFilterItemValue(filterInfo, "materialgrpstd"));
        groupFilter.and(new QFilter("material", "in", materials));
        for (DynamicObject row : QueryServiceHelper.query("bd_materialgroupdetail",
                "material,group,group.number groupnumber,group.name groupname", groupFilter.toArray())) {
            // When a material has more than one row in the standard, the first one returned is
            // kept.
            groups.putIfAbsent(row.get("material"), row);
        }
        return groups;
    }

    @Override
    protected RowMeta getRowMeta() {
        // Built on first use; later calls return the same instance.
        if (rowMeta == null) {
            rowMeta = new RowMeta(getRowMetaField().toArray(new Field[0]));
        }
        return rowMeta;
    }

    @Override
    protected List<Field> getRowMetaField() {
        // Eighteen dimensions plus five groups of twelve measures give 78 columns, the width
        // newRow gives each row.
        List<Field> fields = new ArrayList<>();
        for (String dimension : DIMENSIONS) {
            fields.add(new Field(dimension, STRING_DIMENSIONS.contains(dimension) ? DataType.StringType : DataType.LongType));
        }
        for (String[] group : GROUPS) {
            for (int i = 0; i < MEASURE_TYPES.length; i++) {
                fields.add(new Field(group[i], DataType.BigDecimalType));
            }
        }
        return fields;
    }
}
