/*
 * Builds the data of the difference allocation check report from sca_diffcalcresult. queryDiff
 * picks the selected difference types, adds four amount columns per type to the select list, and
 * filters by org, cost account, period and the optional cost centers and products. Each result row
 * is folded into a map row keyed by type and five dimensions. Rows are then filtered and wrapped
 * as a DataSet whose columns getRowMeta defines in the same order as the Object[] layout.
 */
package kd.macc.sca.algox.restore.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;

/**
 * 差异分摊对数报表（sca_diffalloccheckrpt）的数据：按成本中心、成本对象、产品、成本要素、子要素核对
 * 待分摊差异（期初+本期）与已分摊到完工、期末在产的差异，balance 为未分摊的差额。
 * 显示差异明细时按所选分摊类型逐类一行，否则各类差异合计一行；只显示有差异的数据时去掉待分摊和已分摊都为 0 的行。
 */
public class DiffCheckQueryHelper {

    /** 分摊类型与差异分摊结果字段的后缀 */
    private static final Map<String, String> DIFF_TYPE_FIELDS = new LinkedHashMap<>(16);

    static {
        DIFF_TYPE_FIELDS.put("G", "orddiff");
        DIFF_TYPE_FIELDS.put("P", "diffqty");
        DIFF_TYPE_FIELDS.put("Q", "madediff");
        DIFF_TYPE_FIELDS.put("S", "madeupamt");
        DIFF_TYPE_FIELDS.put("R", "unjoindiffamt");
        DIFF_TYPE_FIELDS.put("M", "stdcostupamt");
        DIFF_TYPE_FIELDS.put("H", "invoicediff");
        DIFF_TYPE_FIELDS.put("K", "feediff");
        DIFF_TYPE_FIELDS.put("C", "falldiff");
        DIFF_TYPE_FIELDS.put("T", "otherdiff");
    }

    /**
     * Order must match the first five columns of getRowMeta and the aliases in the select list.
     */
    private static final String[] DIM_FIELDS = { "costcenter", "costobject", "product", "element", "subelement" };

    public static DataSet queryDiff(DiffCheckReportArgs args) {
        List<String> diffTypes = getDiffTypes(args);
        StringBuilder fields = new StringBuilder(
                "costcenter,costobject,entryproduct product,entryentity.element element,entryentity.subelement subelement");
        for (String diffType : diffTypes) {
            String suffix = DIFF_TYPE_FIELDS.get(diffType);
            // Each type adds four aliased columns; e.g. "G" adds startorddiff, currorddiff,
            // comporddiff and endorddiff.
            for (String prefix : new String[] { "start", "curr", "comp", "end" }) {
                fields.append(",entryentity.").append(prefix).append(suffix).append(' ').append(prefix).append(suffix);
            }
        }
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and(new QFilter("costaccount", "=", args.getCostaccountId()));
        filter.and(new QFilter("period", "=", args.getPeriod()));
        if (!CadEmptyUtils.isEmpty(args.getCostcenters())) {
            filter.and(new QFilter("costcenter", "in", args.getCostcenters()));
        }
        if (!CadEmptyUtils.isEmpty(args.getProducts())) {
            filter.and(new QFilter("entryproduct", "in", args.getProducts()));
        }
        // LinkedHashMap keeps rows in first-seen order, which follows the query's sort by cost
        // center and cost object.
        Map<String, Object[]> rows = new LinkedHashMap<>(64);
        for (DynamicObject row : QueryServiceHelper.query("sca_diffcalcresult", fields.toString(), new QFilter[] { filter },
                "costcenter,costobject")) {
            for (String diffType : diffTypes) {
                String suffix = DIFF_TYPE_FIELDS.get(diffType);
                // Without detail the key prefix is empty, so all types of one dimension set sum
                // into one row; e.g. "G@1@2@3@4@5" with detail and "@1@2@3@4@5" without.
                String rowDiffType = args.isShowdiffdetail() ? diffType : "";
                StringBuilder key = new StringBuilder(rowDiffType);
                // Ten slots for the five dimensions plus spare; copyOf below makes eleven: five
                // dimensions, the type at index 5, and the five amounts at indexes 6 to 10.
                Object[] values = new Object[DIM_FIELDS.length + 5];
                for (int i = 0; i < DIM_FIELDS.length; i++) {
                    values[i] = row.getLong(DIM_FIELDS[i]);
                    key.append('@').append(values[i]);
                }
                // The lambda only runs for a new key, so values and type come from the first row
                // seen for that key and amounts start at zero.
                Object[] sumRow = rows.computeIfAbsent(key.toString(), k -> {
                    Object[] newRow = Arrays.copyOf(values, values.length + 1);
                    newRow[DIM_FIELDS.length] = rowDiffType;
                    for (int i = DIM_FIELDS.length + 1; i < newRow.length; i++) {
                        newRow[i] = BigDecimal.ZERO;
                    }
                    return newRow;
                });
                // Traced: start 100, curr 20, comp 70, end 30 gives diffamt 120, compamt 70,
                // endamt 30, allocamt 100 and balance 20.
                BigDecimal diffAmt = nvl(row.getBigDecimal("start" + suffix)).add(nvl(row.getBigDecimal("curr" + suffix)));
                BigDecimal compAmt = nvl(row.getBigDecimal("comp" + suffix));
                BigDecimal endAmt = nvl(row.getBigDecimal("end" + suffix));
                add(sumRow, DIM_FIELDS.length + 1, diffAmt);
                add(sumRow, DIM_FIELDS.length + 2, compAmt);
                add(sumRow, DIM_FIELDS.length + 3, endAmt);
                add(sumRow, DIM_FIELDS.length + 4, compAmt.add(endAmt));
                add(sumRow, DIM_FIELDS.length + 5, diffAmt.subtract(compAmt).subtract(endAmt));
            }
        }
        List<Object[]> data = new ArrayList<>(rows.size());
        for (Object[] row : rows.values()) {
            // Tested on the summed row, so with merged types a row stays if any type has an
            // amount; balance is then zero too, as it is diffamt minus allocamt.
            if (args.isShowdiffonly() && ((BigDecimal) row[DIM_FIELDS.length + 1]).signum() == 0
                    && ((BigDecimal) row[DIM_FIELDS.length + 4]).signum() == 0) {
                continue;
            }
            data.add(row);
        }
        return Algo.create(DiffCheckQueryHelper.class.getName() + ".queryDiff").createDataSet(data.iterator(), getRowMeta());
    }

    /**
     * 未选分摊类型（只含空串）时核对全部类型
     */
    private static List<String> getDiffTypes(DiffCheckReportArgs args) {
        // Unknown codes and duplicates are dropped and the caller's order is kept; if nothing
        // valid remains, including a null array or one holding only "", every type is used.
        List<String> diffTypes = new ArrayList<>(DIFF_TYPE_FIELDS.size());
        String[] argTypes = args.getDiffTypes();
        if (argTypes != null) {
            for (String diffType : argTypes) {
                if (DIFF_TYPE_FIELDS.containsKey(diffType) && !diffTypes.contains(diffType)) {
                    diffTypes.add(diffType);
                }
            }
        }
        if (diffTypes.isEmpty()) {
            diffTypes.addAll(DIFF_TYPE_FIELDS.keySet());
        }
        return diffTypes;
    }

    private static RowMeta getRowMeta() {
        return new RowMeta(new Field[] { new Field("costcenter", DataType.LongType), new Field("costobject", DataType.LongType),
                new Field("product", DataType.LongType), new Field("element", DataType.LongType),
                new Field("subelement", DataType.LongType), new Field("difftype", DataType.StringType),
                new Field("diffamt", DataType.BigDecimalType), new Field("compamt", DataType.BigDecimalType),
                new Field("endamt", DataType.BigDecimalType), new Field("allocamt", DataType.BigDecimalType),
                new Field("balance", DataType.BigDecimalType) });
    }

    /**
     * The slot must already hold a BigDecimal, which the zero fill in queryDiff guarantees.
     */
    private static void add(Object[] row, int index, BigDecimal value) {
        row[index] = ((BigDecimal) row[index]).add(value);
    }

    /**
     * Null amounts count as zero, so a missing column value adds nothing.
     */
    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
