/*
 * Saves two sca_matusecollect bills through MaintenanceData. A quantity on a PRODUCTMATFALLBACK
 * bill is stored negated. A zero quantity is refused.
 */
package kd.macc.sca.opplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.formplugin.MaintenanceData;

class MatUseCollectSaveOpTest {
    @Test
    void fallbackQuantityIsStoredNegative() {
        // Bill 960 is a fallback bill with qty 5. Bill 961 has the default biztype and qty 0.
        String out = MaintenanceData.run(
                "load sca_matusecollect [{\"id\":960,\"org\":100,\"costcenter\":200,\"bizdate\":\"2024-01-15\",\"appnum\":\"sca\",\"biztype\":\"PRODUCTMATFALLBACK\","
                        + "\"entryentity\":[{\"material\":300,\"costobject\":400,\"qty\":5}]}]",
                "load sca_matusecollect [{\"id\":961,\"org\":100,\"costcenter\":200,\"bizdate\":\"2024-01-15\",\"appnum\":\"sca\","
                        + "\"entryentity\":[{\"material\":300,\"costobject\":400,\"qty\":0}]}]",
                "operate sca_matusecollect save 960",
                "operate sca_matusecollect save 961",
                "edit sca_matusecollect 960",
                "print");
        // The printed edit form of 960 shows the entered 5 stored as −5.
        assertTrue(out.contains("qty=-5"), out);
        // The refusal names the entry row of bill 961, counted from 1.
        assertTrue(out.contains("[operation error] 物料分录第1行不满足条件：数量≠0。"), out);
    }
}
