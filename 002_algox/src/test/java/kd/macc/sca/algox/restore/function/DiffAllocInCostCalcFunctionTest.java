/*
 * Tests DiffAllocInCostCalcFunction.map on a single difference row. The function is set up with
 * amount precision 2, one cost object 100 with completed quantity 80 and planned quantity 120, and
 * lookup maps keyed by strings joined with "@". The tests check how the row's start and current
 * adjustments are split between the completed and ending columns.
 */
package kd.macc.sca.algox.restore.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.stub.Db;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

class DiffAllocInCostCalcFunctionTest {

    private static final RowMeta META = new RowMeta(new Field[] { new Field("costobject", DataType.LongType),
            new Field("costcenter", DataType.LongType), new Field("subelement", DataType.LongType),
            new Field("material", DataType.LongType), new Field("startadjustamt", DataType.BigDecimalType),
            new Field("curadjustamt", DataType.BigDecimalType), new Field("comadjustamt", DataType.BigDecimalType),
            new Field("endadjustamt", DataType.BigDecimalType) });

    /**
     * Every call resets the stub database first. The row passed has cost centre 10, subelement 7,
     * material 500, start 600 and current 400, with both split columns null; messages sent to the
     * last argument are dropped.
     */
    private static RowX map(long costObjectId) {
        Db.reset();
        DiffCalcDataArgs args = new DiffCalcDataArgs();
        args.setCostaccountId(2L);
        args.setAmtPrecision(2);
        CalcResultObjectInfo info = new CalcResultObjectInfo();
        info.setCostObjectId(100L);
        info.addFinishQty(new BigDecimal("80"));
        info.addPlanQty(new BigDecimal("120"));
        Map<Long, CalcResultObjectInfo> group = new HashMap<>();
        group.put(100L, info);
        Map<Long, Map<Long, CalcResultObjectInfo>> infoMap = new HashMap<>();
        infoMap.put(100L, group);
        Map<String, String> allocStd = new HashMap<>();
        allocStd.put("10@7", "2");
        Map<String, BigDecimal> equivalent = new HashMap<>();
        equivalent.put("10@100@7", new BigDecimal("0.5"));
        DiffAllocInCostCalcFunction function = new DiffAllocInCostCalcFunction(args, infoMap, allocStd, equivalent, msg -> { });
        function.setSourceRowMeta(META);
        return function.map(new RowX(new Object[] { costObjectId, 10L, 7L, 500L, new BigDecimal("600"), new BigDecimal("400"), null, null }));
    }

    @Test
    void differenceIsSplitByFinishedOverEquivalentEndingPlusFinished() {
        RowX row = map(100L);
        // 800 and 200 fit the test's name: 600 + 400 = 1000 to split. The ending quantity is 120 −
        // 80 = 40, and times equivalent 0.5 that gives 20. The completed share is 80 / (80 + 20) =
        // 0.8, so completed gets 800 and ending gets 200.
        assertEquals(0, new BigDecimal("800").compareTo(row.getBigDecimal(6)));
        assertEquals(0, new BigDecimal("200").compareTo(row.getBigDecimal(7)));
    }

    @Test
    void unknownCostObjectLeavesTheRowUnsplit() {
        // Cost object 999 has no entry in the info map, so map returns the row with both split
        // columns still null.
        RowX row = map(999L);
        assertNull(row.get(6));
        assertNull(row.get(7));
    }
}
