/*
 * Builds the in-memory DataSet behind both cost reduction reports. query turns the report filter
 * into one QFilter on sca_costrecovry and reads one row per result entry. It sums the amounts into
 * a LinkedHashMap keyed by the grouping columns, then adds up each period and product's
 * totalamount across result bills and divides to get the ratio. The Object[] layout built in query
 * must match getRowMeta column by column: grouping columns, then amount, then ratio.
 */
package kd.macc.sca.algox.costrec;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本还原报表的数据：读取成本还原汇算结果（sca_costrecovry），按过滤条件 org、costaccount、mulperiod、mulproduct 取数。
 * 项目占比（byLevel 为 false）按产品、成本要素、子要素汇总末级行的还原金额；
 * 层级占比（byLevel 为 true）按产品、层级、成本要素、子要素、物料汇总各层金额，只取不超过 displaylevel 的层级。
 * ratio 为金额占产品完工成本的比例。
 */
public class CostRedRptQueryHelper {

    public static DataSet query(FilterInfo filterInfo, boolean byLevel) {
        // toId turns a missing or blank org into 0, so the query then looks for org 0 rather than
        // dropping the condition.
        QFilter filter = new QFilter("org", "=", toId(getValue(filterInfo, "org")));
        filter.and(new QFilter("costaccount", "=", toId(getValue(filterInfo, "costaccount"))));
        List<Long> periods = toIds(getValue(filterInfo, "mulperiod"));
        // An empty period or product choice adds no condition, so every period or product of the
        // org and account is read.
        if (!periods.isEmpty()) {
            filter.and(new QFilter("period", "in", periods));
        }
        List<Long> products = toIds(getValue(filterInfo, "mulproduct"));
        if (!products.isEmpty()) {
            filter.and(new QFilter("product", "in", products));
        }
        // No displaylevel keeps every level. A value that is not a number makes parseInt throw
        // NumberFormatException.
        int displayLevel = Integer.MAX_VALUE;
        Object displayLevelValue = getValue(filterInfo, "displaylevel");
        if (displayLevelValue != null && !displayLevelValue.toString().isEmpty()) {
            displayLevel = Integer.parseInt(displayLevelValue.toString());
        }
        Map<String, Object[]> rows = new LinkedHashMap<>(64);
        Map<String, BigDecimal> productTotals = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("sca_costrecovry",
                "id,period,product,totalamount,entryentity.level lvl,entryentity.element element,entryentity.subelement subelement,"
                        + "entryentity.material material,entryentity.amount amount,entryentity.reductamt reductamt,entryentity.isleaf isleaf",
                new QFilter[] { filter }, "period,product")) {
            // The key is period@product, e.g. 5@9001, so the same product in different periods
            // gets separate totals.
            String productKey = row.getLong("period") + "@" + row.getLong("product");
            // Each entry row repeats its bill's totalamount. Keying by bill id as well keeps
            // exactly one total per sca_costrecovry record, and putIfAbsent ignores the repeats.
            productTotals.putIfAbsent(productKey + "@" + row.getLong("id"), nvl(row.getBigDecimal("totalamount")));
            int level = row.getInt("lvl");
            BigDecimal amount;
            Object[] values;
            if (byLevel) {
                if (level > displayLevel) {
                    continue;
                }
                amount = nvl(row.getBigDecimal("amount"));
                // Grouping columns come first, then the amount slot starting at zero, then a ratio
                // slot left null. The level layout has eight slots and the item layout has six.
                values = new Object[] { row.getLong("period"), row.getLong("product"), (long) level, row.getLong("element"),
                        row.getLong("subelement"), row.getLong("material"), BigDecimal.ZERO, null };
            } else {
                if (!row.getBoolean("isleaf")) {
                    continue;
                }
                amount = nvl(row.getBigDecimal("reductamt"));
                values = new Object[] { row.getLong("period"), row.getLong("product"), row.getLong("element"),
                        row.getLong("subelement"), BigDecimal.ZERO, null };
            }
            StringBuilder key = new StringBuilder();
            // The key is every column but the last two, e.g. 5@9001@2@11@12@300@ for a level row.
            // The first row with a given key becomes the running sum row, and later rows only add
            // to its amount.
            for (int i = 0; i < values.length - 2; i++) {
                key.append(values[i]).append('@');
            }
            Object[] sumRow = rows.computeIfAbsent(key.toString(), k -> values);
            sumRow[sumRow.length - 2] = ((BigDecimal) sumRow[sumRow.length - 2]).add(amount);
        }
        Map<String, BigDecimal> totals = new HashMap<>(16);
        for (Map.Entry<String, BigDecimal> total : productTotals.entrySet()) {
            // Stripping the trailing @id adds up the bills of one period and product: bills of 600
            // and 400 give a total of 1000.
            String productKey = total.getKey().substring(0, total.getKey().lastIndexOf('@'));
            totals.merge(productKey, total.getValue(), BigDecimal::add);
        }
        List<Object[]> data = new ArrayList<>(rows.values());
        for (Object[] row : data) {
            BigDecimal total = totals.get(row[0] + "@" + row[1]);
            // The ratio is amount divided by total, to six decimals with HALF_UP: 250 over 1000
            // gives 0.250000. A missing or zero total leaves the ratio null.
            if (total != null && total.signum() != 0) {
                row[row.length - 1] = ((BigDecimal) row[row.length - 2]).divide(total, 6, RoundingMode.HALF_UP);
            }
        }
        // Rows keep the first-seen order of the query, which is sorted by period and then product.
        return Algo.create(CostRedRptQueryHelper.class.getName()).createDataSet(data.iterator(), getRowMeta(byLevel));
    }

    private static RowMeta getRowMeta(boolean byLevel) {
        List<Field> fields = new ArrayList<>(8);
        fields.add(new Field("period", DataType.LongType));
        fields.add(new Field("product", DataType.LongType));
        if (byLevel) {
            fields.add(new Field("level", DataType.LongType));
        }
        fields.add(new Field("element", DataType.LongType));
        fields.add(new Field("subelement", DataType.LongType));
        if (byLevel) {
            fields.add(new Field("material", DataType.LongType));
        }
        fields.add(new Field("amount", DataType.BigDecimalType));
        fields.add(new Field("ratio", DataType.BigDecimalType));
        return new RowMeta(fields.toArray(new Field[0]));
    }

    private static Object getValue(FilterInfo filterInfo, String name) {
        FilterItemInfo item = filterInfo.getFilterItem(name);
        return item == null ? null : item.getValue();
    }

    private static Long toId(Object value) {
        if (value instanceof DynamicObject) {
            // A base-data object is reduced to its primary key. Any other value is parsed as a
            // long, and null or blank gives 0.
            return Long.valueOf(String.valueOf(((DynamicObject) value).getPkValue()));
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.valueOf(value.toString());
    }

    private static List<Long> toIds(Object value) {
        List<Long> ids = new ArrayList<>(8);
        // A multi-select value arrives as a collection. A single value becomes a one-element list,
        // and null or blank gives an empty list.
        if (value instanceof Collection) {
            for (Object one : (Collection<?>) value) {
                ids.add(toId(one));
            }
        } else if (value != null && !value.toString().isEmpty()) {
            ids.add(toId(value));
        }
        return ids;
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
