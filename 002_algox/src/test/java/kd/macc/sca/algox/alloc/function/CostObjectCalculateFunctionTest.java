/*
 * Tests CostObjectCalculateFunction.reduce with formulas given as postfix token lists: "101", "2",
 * "*" multiplies the value of driver 101 by 2. Each test resets the stub database and, where the
 * formula names drivers, loads them into cad_costdriver with an allocation class. The tests then
 * read the emitted rows by cost object at index 3 and value at index 6.
 */
package kd.macc.sca.algox.alloc.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.stub.DataLoader;
import kd.bos.stub.Db;

class CostObjectCalculateFunctionTest {

    /**
     * The field order fixes the indexes the tests read: cost object is at index 3 and value at
     * index 6. Every test row must supply its seven values in this order.
     */
    private static final RowMeta META = new RowMeta(new Field[] { new Field("org", DataType.LongType),
            new Field("costcenter", DataType.LongType), new Field("benefcostcenter", DataType.LongType),
            new Field("costobject", DataType.LongType), new Field("material", DataType.LongType),
            new Field("costdriver", DataType.LongType), new Field("value", DataType.BigDecimalType) });

    /**
     * Runs a formula over two rows of cost-object driver 101: cost object 100 with value 30 and
     * cost object 200 with value 5, both in org 1 and cost centre 10.
     */
    private static List<RowX> reduce(String... exp) {
        List<RowX> rows = new ArrayList<>();
        rows.add(new RowX(new Object[] { 1L, 10L, 10L, 100L, 500L, 101L, new BigDecimal("30") }));
        rows.add(new RowX(new Object[] { 1L, 10L, 10L, 200L, 600L, 101L, new BigDecimal("5") }));
        return reduce(rows, exp);
    }

    /**
     * Besides the formula under "exp", the function gets an empty material list and fixed org 1,
     * cost account 2, period 3 and app "sca". The same META serves as both output and source row
     * meta, and the rows the function emits are returned from the collector.
     */
    private static List<RowX> reduce(List<RowX> rows, String... exp) {
        Map<String, Object> param = new HashMap<>();
        param.put("exp", Arrays.asList(exp));
        param.put("material", new ArrayList<String>());
        param.put("orgId", 1L);
        param.put("costAccountId", 2L);
        param.put("periodId", 3L);
        param.put("appId", "sca");
        CostObjectCalculateFunction function = new CostObjectCalculateFunction(META, param);
        function.setSourceRowMeta(META);
        Collector collector = new Collector();
        function.reduce(rows, collector);
        return collector.getRows();
    }

    @Test
    void costObjectDriverTimesConstantGivesEachRowTwice() {
        Db.reset();
        DataLoader.load("cad_costdriver", "[{\"id\":101,\"number\":\"CD101\",\"allocclass\":\"COSTOBJECT\"}]");
        // Worked numbers: cost object 100 gives 30 × 2 = 60, and cost object 200 gives 5 × 2 = 10.
        List<RowX> out = reduce("101", "2", "*");
        assertEquals(2, out.size());
        Map<Object, BigDecimal> byCostObject = new HashMap<>();
        for (RowX row : out) {
            byCostObject.put(row.get(3), row.getBigDecimal(6));
        }
        // Uses compareTo rather than equals, because BigDecimal.equals also compares scale and
        // would reject a result of 60.00.
        assertEquals(0, new BigDecimal("60").compareTo(byCostObject.get(100L)));
        assertEquals(0, new BigDecimal("10").compareTo(byCostObject.get(200L)));
    }

    @Test
    void sumOfTwoMaterialDriversKeepsAMaterialThatOnlyOneOfThemHas() {
        Db.reset();
        DataLoader.load("cad_costdriver", "[{\"id\":101,\"number\":\"CD101\",\"allocclass\":\"COSTOBJECT\"},"
                + "{\"id\":102,\"number\":\"CD102\",\"allocclass\":\"MATERIAL\"},{\"id\":103,\"number\":\"CD103\",\"allocclass\":\"MATERIAL\"}]");
        List<RowX> rows = new ArrayList<>();
        rows.add(new RowX(new Object[] { 1L, 10L, 10L, 100L, 500L, 101L, BigDecimal.ONE }));
        rows.add(new RowX(new Object[] { 1L, 10L, 10L, 200L, 600L, 101L, BigDecimal.ONE }));
        // Material-driver rows carry cost object 0. Driver 102 has only material 500 with value
        // 30, while driver 103 has material 500 with 4 and material 600 with 5.
        rows.add(new RowX(new Object[] { 1L, 10L, 10L, 0L, 500L, 102L, new BigDecimal("30") }));
        rows.add(new RowX(new Object[] { 1L, 10L, 10L, 0L, 500L, 103L, new BigDecimal("4") }));
        rows.add(new RowX(new Object[] { 1L, 10L, 10L, 0L, 600L, 103L, new BigDecimal("5") }));
        Map<Object, BigDecimal> byCostObject = new HashMap<>();
        // cost object driver times (material 102 + material 103); 102 has no row of material 600
        for (RowX row : reduce(rows, "101", "102", "103", "+", "*")) {
            byCostObject.put(row.get(3), row.getBigDecimal(6));
        }
        // Cost object 100 is tied to material 500 in its driver 101 row, giving 1 × (30 + 4) = 34.
        // Cost object 200 is tied to material 600, which only driver 103 has, and still gets 1 × 5
        // = 5.
        assertEquals(0, new BigDecimal("34").compareTo(byCostObject.get(100L)));
        assertEquals(0, new BigDecimal("5").compareTo(byCostObject.get(200L)));
    }

    /**
     * The partial result 101 × 2 is a cost-object result, while 102 is a material driver. The
     * expected output is therefore empty, not the two rows of 101 × 2.
     */
    @Test
    void operatorOnOperandsOfNoMatchingTypesEmitsNothingRatherThanTheEarlierResult() {
        Db.reset();
        DataLoader.load("cad_costdriver", "[{\"id\":101,\"number\":\"CD101\",\"allocclass\":\"COSTOBJECT\"},"
                + "{\"id\":102,\"number\":\"CD102\",\"allocclass\":\"MATERIAL\"}]");
        // "+" takes operands of one type only
        assertEquals(0, reduce("101", "2", "*", "102", "+").size());
    }

    @Test
    void formulaWithoutOperatorEmitsNothing() {
        Db.reset();
        // No drivers are loaded here. A lone constant with no operator gives no rows, even though
        // both default input rows are passed.
        assertEquals(0, reduce("2").size());
    }
}
