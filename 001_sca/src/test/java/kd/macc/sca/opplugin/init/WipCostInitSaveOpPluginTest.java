/*
 * Saves and imports WIP cost initialization bills against a standard-cost roll-up and checks the
 * detail rows the save builds. ROLLUP loads one effective roll-up result for material 300 and the
 * cost type the bills use, with sub-element 501 at standard price 4. The save takes the standard
 * cost per piece from the roll-up and multiplies it by initqty for the standard amount. The
 * difference is initamt minus that amount, and one row is written for each of datatype 1 and 2.
 */
package kd.macc.sca.opplugin.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.formplugin.MaintenanceData;

class WipCostInitSaveOpPluginTest {
    private static final String ROLLUP = "load cad_calceffectiveresult [{\"costtype\":957770985921275904,\"material\":300,\"ismaindata\":true,"
            + "\"effectdate\":\"2024-01-01\",\"entryentity\":[{\"datatype\":\"2\",\"subelement\":501,\"stdprice\":4}]}]";

    @Test
    void savingWithoutRowsBuildsThemFromTheRollUp() {
        String out = MaintenanceData.run(ROLLUP,
                "load sca_wipcostinit [{\"id\":900,\"org\":100,\"costaccount\":10,\"costtype\":957770985921275904,\"costobject\":400,\"initqty\":3,\"initamt\":30}]",
                "operate sca_wipcostinit save 900",
                "edit sca_wipcostinit 900",
                "print");
        // Bill 900 had no rows: 3 pieces at 4 give stdamt 12, and 30 minus 12 gives diffamt 18.
        // The currency CNY is filled in as well.
        assertTrue(out.contains("[0] calcbasis=0 costlevel= datatype=1 diffamt=18 element=null realamt=30 resource=null stdamt=12 stdcost=4"), out);
        assertTrue(out.contains("[1] calcbasis=0 costlevel= datatype=2 diffamt=18 element=null realamt=30 resource=null stdamt=12 stdcost=4"), out);
        assertTrue(out.contains("currency = CNY RMB {id=1}"), out);
    }

    @Test
    void amountOrDifferenceIsRequired() {
        String out = MaintenanceData.run(ROLLUP,
                "load sca_wipcostinit [{\"id\":902,\"org\":100,\"costaccount\":10,\"costtype\":957770985921275904,\"costobject\":400,\"initqty\":3}]",
                "operate sca_wipcostinit save 902");
        // Bill 902 has a quantity but neither initamt nor a difference, so the save stops with
        // this operation error.
        assertTrue(out.contains("[operation error] 期初在产品金额、总差异，不能同时为空。"), out);
    }

    @Test
    void importedBillGetsTheFixedShowRow() {
        String out = MaintenanceData.run(ROLLUP,
                "import sca_wipcostinit [{\"org\":{\"number\":\"O1\"},\"costaccount\":{\"number\":\"CA1\"},\"costtype\":{\"number\":\"aca\"},"
                        + "\"costobject\":{\"number\":\"CO1\"},\"initqty\":1,\"initamt\":5}]");
        // The imported bill names its org, cost account, cost type and cost object by number. The
        // query then reads the show-row standard cost for sub-element 501 and compares it to ten
        // with compareTo, which ignores scale. get(0) throws if no such row was saved.
        assertTrue(out.contains("1 of 1 row(s) imported"), out);
        assertEquals(0, QueryServiceHelper.query("sca_wipcostinit", "showentryentity.showstdcost s",
                new QFilter[] { new QFilter("showentryentity.showsubelement", "=", 501L) }).get(0).getBigDecimal("s").compareTo(java.math.BigDecimal.TEN));
    }

    @Test
    void rollUpRowsOfOneSubElementAddUpOnceInEachRowKind() {
        String out = MaintenanceData.run("load cad_calceffectiveresult [{\"costtype\":957770985921275904,\"material\":300,\"ismaindata\":true,"
                        + "\"effectdate\":\"2024-01-01\",\"entryentity\":[{\"datatype\":\"2\",\"subelement\":501,\"stdprice\":4},"
                        + "{\"datatype\":\"2\",\"subelement\":501,\"stdprice\":4}]}]",
                "load sca_wipcostinit [{\"id\":903,\"org\":100,\"costaccount\":10,\"costtype\":957770985921275904,\"costobject\":400,\"initqty\":3,\"initamt\":30}]",
                "operate sca_wipcostinit save 903",
                "edit sca_wipcostinit 903",
                "print");
        // 4 + 4 = 8 a piece, 3 pieces at standard 24
        assertTrue(out.contains("[0] calcbasis=0 costlevel= datatype=1 diffamt=6 element=null realamt=30 resource=null stdamt=24 stdcost=8"), out);
        // With 8 a piece, the difference falls to 30 minus 24, which is 6, in both row kinds.
        assertTrue(out.contains("[1] calcbasis=0 costlevel= datatype=2 diffamt=6 element=null realamt=30 resource=null stdamt=24 stdcost=8"), out);
    }

    @Test
    void aBillWithoutCostAccountIsRefusedAndTheNextOneStillGetsItsRows() {
        // Bill 904 lacks a cost account while bill 905 uses CA2 (id 11). Both go through one save,
        // so 905 must still get its rows after 904 is refused.
        String out = MaintenanceData.run(ROLLUP,
                "load cal_bd_costaccount [{\"id\":11,\"number\":\"CA2\",\"name\":\"Book2\",\"calorg\":100,\"calpolicy\":1}]",
                "load sca_wipcostinit [{\"id\":904,\"org\":100,\"costtype\":957770985921275904,\"costobject\":400,\"initqty\":3,\"initamt\":30},"
                        + "{\"id\":905,\"org\":100,\"costaccount\":11,\"costtype\":957770985921275904,\"costobject\":400,\"initqty\":3,\"initamt\":30}]",
                "operate sca_wipcostinit save 904,905",
                "edit sca_wipcostinit 905",
                "print");
        // W904 names no cost account; W905's CA2 has no start row of standard cost yet, so it is not initialized
        assertTrue(out.contains("成本账簿，不能为空。 (record 904)"), out);
        // Row 1 of bill 905 carries the same 12 and 18 as in the first test, since it is built
        // from the same roll-up.
        assertTrue(out.contains("[1] calcbasis=0 costlevel= datatype=2 diffamt=18 element=null realamt=30 resource=null stdamt=12 stdcost=4"), out);
    }
}
