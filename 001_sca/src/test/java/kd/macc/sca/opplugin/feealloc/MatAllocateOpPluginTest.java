/*
 * Tests op_allocate, op_confirm and op_unconfirm on sca_matalloc bills, run directly and through
 * the list and edit forms. Each test runs the fixed DATA script in a fresh runner, so no records
 * carry over between tests. MA-01 has 10 pieces and 100.00 spread over two cost-object rows with
 * allocation values 1 and 2. Allocation turns these into row quantities and amounts, using either
 * the bill's own values or the effective values of custom driver bills and complex-driver
 * formulas. Confirm and unconfirm then check the row sums and whether a cost object is settled.
 */
package kd.macc.sca.opplugin.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.RunnerScripts;


/**
 * Material consumption allocation (sca_matalloc): allocate by allocation values, confirm.
 */
class MatAllocateOpPluginTest {

    /**
     * The currency's precision 2 and the unit's precision 0 set the rounding of amounts and
     * quantities. cal_sysctrlentity makes 202401 the current period of cost account 21. MAT01 is
     * the default subelement written onto allocated rows. MA-01 starts unallocated (status 0) with
     * driver CD1.
     */
    private static final String[] DATA = {
        "load bd_currency [{\"id\":1,\"number\":\"CNY\",\"name\":\"人民币\",\"amtprecision\":2}]",
        "load bd_period [{\"id\":202401,\"number\":\"2024-01\",\"name\":\"2024-01\",\"begindate\":\"2024-01-01\",\"enddate\":\"2024-01-31\"}]",
        "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"工厂一\",\"masterid\":100,\"dutyentry\":[{\"duty\":\"10\"}]}]",
        "load cal_bd_costaccount [{\"id\":21,\"number\":\"CA1\",\"name\":\"主账簿\",\"calorg\":100}]",
        "load cal_sysctrlentity [{\"id\":31,\"org\":100,\"entry\":[{\"costaccount\":21,\"startperiod\":202401,\"currentperiod\":202401,\"isenabled\":true}]}]",
        "load bos_costcenter [{\"id\":41,\"number\":\"CC1\",\"name\":\"一车间\",\"accountorg\":100}]",
        "load bd_measureunits [{\"id\":71,\"number\":\"PCS\",\"name\":\"件\",\"precision\":0}]",
        "load bd_material [{\"id\":81,\"number\":\"M1\",\"name\":\"钢板\",\"baseunit\":71}]",
        "load cad_costdriver [{\"id\":91,\"number\":\"CD1\",\"name\":\"产量\",\"allocclass\":\"COSTOBJECT\"},"
            + "{\"id\":92,\"number\":\"CD2\",\"name\":\"工时\",\"allocclass\":\"COSTOBJECT\"}]",
        "load cad_costobject [{\"id\":61,\"number\":\"CO1\",\"name\":\"产品甲\",\"costcenter\":41,\"material\":81},"
            + "{\"id\":62,\"number\":\"CO2\",\"name\":\"产品乙\",\"costcenter\":41,\"material\":81}]",
        "load cad_element [{\"id\":5,\"number\":\"MAT\",\"name\":\"直接材料\",\"type\":\"001\",\"enable\":true,\"status\":\"C\"}]",
        "load cad_subelement [{\"id\":6,\"number\":\"MAT01\",\"name\":\"原材料\",\"defaultvalue\":true}]",
        "load cad_elementdetail [{\"id\":7,\"element\":5,\"subelement\":6}]",
        "load sca_matalloc [{\"id\":501,\"billno\":\"MA-01\",\"appnum\":\"sca\",\"org\":100,\"costaccount\":21,\"period\":202401,\"currency\":1,\"costcenter\":41,"
            + "\"material\":81,\"baseunit\":71,\"costdriver\":91,\"allocstatus\":\"0\",\"usetype\":\"1\",\"useqty\":10,\"useamount\":100,"
            + "\"entryentity\":[{\"costobejctentry\":61,\"allocvalue\":1,\"price\":10},{\"costobejctentry\":62,\"allocvalue\":2,\"price\":10}]}]" };

    /** The audited material allocation standard of the cost center: CD1 for any material, CD2 for the bill's material. */
    private static final String STD = "load sca_matallocstd [{\"id\":401,\"billno\":\"MS-01\",\"org\":100,\"billstatus\":\"C\","
            + "\"allocentry\":[{\"costcenter\":41,\"costdriver\":91},{\"costcenter\":41,\"material\":81,\"costdriver\":92}]}]";

    /**
     * The extra commands run after DATA in a runner started fresh for each call.
     */
    private static String run(String... more) {
        return RunnerScripts.runFresh(DATA, more);
    }

    @Test
    void allocateSplitsQuantityAndAmountByAllocationValuesThenConfirm() {
        String out = run("operate sca_matalloc op_allocate 501", "operate sca_matalloc op_confirm 501", "edit sca_matalloc 501", "print");
        // 10 pieces and 100.00 over values 1 and 2: the rounding remainder goes to the larger row
        assertTrue(out.contains("[0] allocvalue=1 amount=33.33 costobejctentry=CO1"), out);
        // Quantity rounds to whole pieces: 10 × 1/3 = 3.33 gives 3, and the larger row takes 10 −
        // 3 = 7.
        assertTrue(out.contains("qty=3 subelemententry=MAT01"), out);
        assertTrue(out.contains("[1] allocvalue=2 amount=66.67 costobejctentry=CO2"), out);
        assertTrue(out.contains("qty=7 subelemententry=MAT01"), out);
        // Status runs 0 before allocation, 1 after allocation and 2 after confirm.
        assertTrue(out.contains("allocstatus = 2"), out);
    }

    @Test
    void listReallocationTakesTheClearedStandardBackFromTheAuditedMaterialAllocationStandard() {
        // Row 0 is opened through its billno hyperlink, and closing the form lets the records
        // command read what the reallocation stored.
        String out = run(STD, "list sca_matalloc", "filter costaccount.name 21", "pick 0", "link 0 billno", "close",
                "records sca_matalloc matallocstd.billno,costdriver.number,allocstatus,entryentity.amount");
        // the hyperlink clears the source standard and allocates again: the standard's row of the material gives CD2;
        // 100.00 over allocation values 1 and 2
        assertTrue(out.contains("id=501, matallocstd.billno=MS-01, costdriver.number=CD2, allocstatus=1, entryentity.amount=66.67"), out);
    }

    @Test
    void listAllocateTakesTheCurrentStandardWhereTheOperationAloneKeepsTheBillsOwn() {
        // MA-02 already names standard 401 and driver CD1 and has a single row of value 1. The
        // list's "pick all" selects MA-01 as well.
        String out = run(STD, "load sca_matalloc [{\"id\":502,\"billno\":\"MA-02\",\"appnum\":\"sca\",\"org\":100,\"costaccount\":21,\"period\":202401,"
                + "\"currency\":1,\"costcenter\":41,\"material\":81,\"baseunit\":71,\"costdriver\":91,\"matallocstd\":401,\"allocstatus\":\"0\","
                + "\"usetype\":\"1\",\"useqty\":8,\"useamount\":80,\"entryentity\":[{\"costobejctentry\":61,\"allocvalue\":1}]}]",
                "operate sca_matalloc op_allocate 502", "records sca_matalloc matallocstd.billno,costdriver.number,allocstatus",
                "list sca_matalloc", "filter costaccount.name 21", "pick all", "op op_allocate", "records sca_matalloc matallocstd.billno,costdriver.number,allocstatus");
        // a bill that still has its source standard keeps its allocation standard
        assertTrue(out.contains("id=502, matallocstd.billno=MS-01, costdriver.number=CD1, allocstatus=1"), out);
        // the list clears the source standard before op_allocate, so the allocation takes the standard again
        assertTrue(out.contains("id=502, matallocstd.billno=MS-01, costdriver.number=CD2, allocstatus=1"), out);
    }

    @Test
    void allocateTakesTheValuesOfTheCustomDriverBillsEffectiveForThePeriod() {
        // D701 with values 3 and 1 is made effective by the effect operation. D702 stays in status
        // A and never takes effect. D703 is in status F but expires on 2024-01-01, the first day
        // of the period.
        String out = run("load sca_diycostdriver [" + driverBill(701, 91, "A", null, null, 3, 1) + ","
                        + driverBill(702, 91, "A", null, null, 50, 50) + ","
                        + driverBill(703, 91, "F", "2023-01-01", "2024-01-01", 1, 50) + "]",
                "operate sca_diycostdriver effect 701", "operate sca_matalloc op_allocate 501",
                "records sca_matalloc entryentity.allocvalue,entryentity.amount");
        // only D701 took effect (D702 never did, D703 expired when the period began): 100.00 over values 3 and 1
        assertTrue(out.contains("id=501, entryentity.allocvalue=3, entryentity.amount=75\n  id=501, entryentity.allocvalue=1, entryentity.amount=25"), out);
    }

    @Test
    void aComplexDriverSplitsByItsFormulaOverTheEffectiveValuesOfTheDriversItNames() {
        // The formula refers to drivers by id 91 and 92. D701 supplies 91's values (2, 4) and D702
        // supplies 92's values (3, 1). MA-02 has no rows, so allocation builds one row for each
        // cost object of the driver bills.
        String out = run("load cad_costdriver [{\"id\":93,\"number\":\"CD3\",\"name\":\"复合\",\"iscomplexcd\":true,\"formula\":\"(91 + 92) * 2 - 91\"}]",
                "load sca_diycostdriver [" + driverBill(701, 91, "A", null, null, 2, 4) + "," + driverBill(702, 92, "A", null, null, 3, 1) + "]",
                "load sca_matalloc [{\"id\":502,\"billno\":\"MA-02\",\"appnum\":\"sca\",\"org\":100,\"costaccount\":21,\"period\":202401,"
                        + "\"currency\":1,\"costcenter\":41,\"material\":81,\"baseunit\":71,\"costdriver\":93,\"allocstatus\":\"0\","
                        + "\"usetype\":\"1\",\"useqty\":10,\"useamount\":100}]",
                "operate sca_diycostdriver effect 701,702", "operate sca_matalloc op_allocate 502",
                "records sca_matalloc entryentity.costobejctentry.number,entryentity.allocvalue,entryentity.amount");
        // CO1: (2 + 3) * 2 - 2 = 8, CO2: (4 + 1) * 2 - 4 = 6; 100.00 split 8 : 6
        assertTrue(out.contains("id=502, entryentity.costobejctentry.number=CO1, entryentity.allocvalue=8, entryentity.amount=57.14\n"
                + "  id=502, entryentity.costobejctentry.number=CO2, entryentity.allocvalue=6, entryentity.amount=42.86"), out);
    }

    /** A custom cost-driver bill of cost center CC1 with quantities of CO1 and CO2. */
    private static String driverBill(long id, long costDriver, String effectStatus, String effectDate, String expDate, int qty1, int qty2) {
        // qty1 goes to cost object 61 (CO1) and qty2 to 62 (CO2). When effectDate is null both
        // dates are left out and expDate is ignored.
        return "{\"id\":" + id + ",\"billno\":\"D" + id + "\",\"org\":100,\"costaccount\":21,\"costdriver\":" + costDriver
                + ",\"costcenter\":41,\"appnum\":\"sca\",\"effectstatus\":\"" + effectStatus + "\""
                + (effectDate == null ? "" : ",\"effectdate\":\"" + effectDate + "\",\"expdate\":\"" + expDate + "\"")
                + ",\"entryentity\":[{\"costobject\":61,\"entryqty\":" + qty1 + "},{\"costobject\":62,\"entryqty\":" + qty2 + "}]}";
    }

    @Test
    void allocateLeavesABillOfAnEarlierPeriodUnallocated() {
        // Period 202312 is loaded so that MA-02's period resolves and lies before the current
        // 202401.
        String out = run("load bd_period [{\"id\":202312,\"number\":\"2023-12\",\"name\":\"2023-12\",\"begindate\":\"2023-12-01\",\"enddate\":\"2023-12-31\"}]",
                "load sca_matalloc [{\"id\":502,\"billno\":\"MA-02\",\"appnum\":\"sca\",\"org\":100,\"costaccount\":21,\"period\":202312,"
                        + "\"currency\":1,\"costcenter\":41,\"material\":81,\"baseunit\":71,\"costdriver\":91,\"allocstatus\":\"0\","
                        + "\"usetype\":\"1\",\"useqty\":10,\"useamount\":100,\"entryentity\":[{\"costobejctentry\":61,\"allocvalue\":1}]}]",
                "operate sca_matalloc op_allocate 501,502", "records sca_matalloc allocstatus,entryentity.amount");
        // MA-02 lies before the current period: refused and left as it was, while MA-01 is allocated
        assertTrue(out.contains("分配失败。不允许对以前期间的数据进行操作"), out);
        // amount=0 on MA-02's row shows that the refused bill's rows were not touched.
        assertTrue(out.contains("id=502, allocstatus=0, entryentity.amount=0") && out.contains("id=501, allocstatus=1"), out);
    }

    @Test
    void editFormAllocatesByAllocationValuesAtThePriceOfTheRows() {
        // The edit form's bar_allocate button runs op_allocate on the open bill.
        String out = run("edit sca_matalloc 501", "item bar_allocate op_allocate", "print");
        assertTrue(out.contains("分配成功。"), out);
        // On this path amounts come from the row price of 10: 3 × 10 = 30 and 7 × 10 = 70, instead
        // of the 33.33 and 66.67 the operation path gives.
        assertTrue(out.contains("[0] allocvalue=1 amount=30"), out);
        assertTrue(out.contains("[1] allocvalue=2 amount=70"), out);
    }

    @Test
    void confirmRefusesWhenTheRowsDoNotAddUpToTheUsedQuantity() {
        // After allocation row 0 is set to 1 and saved, so the rows add up to 1 + 7 = 8 against
        // the used quantity of 10.
        String out = run("operate sca_matalloc op_allocate 501", "edit sca_matalloc 501", "setrow entryentity 0 qty 1", "item bar_save save",
                "operate sca_matalloc op_confirm 501");
        assertTrue(out.contains("不能确认。数量合计≠领用数量。"), out);
    }

    @Test
    void unconfirmReturnsToAllocatedUnlessACostObjectIsSettled() {
        // The two commands share one argument, separated by a newline, so both runs below start
        // from a confirmed bill.
        String confirmed = "operate sca_matalloc op_allocate 501\noperate sca_matalloc op_confirm 501";
        // Unconfirm takes the bill back to allocated (1) and to billstatus A.
        String out = run(confirmed, "operate sca_matalloc op_unconfirm 501", "records sca_matalloc allocstatus,billstatus");
        assertTrue(out.contains("id=501, allocstatus=1, billstatus=A"), out);
        // bizstatus B on cost object 62 in account 21 marks CO2 as settled.
        out = run(confirmed, "load cad_costobjectaccount [{\"costobject\":62,\"costaccount\":21,\"bizstatus\":\"B\"}]",
                "operate sca_matalloc op_unconfirm 501", "records sca_matalloc allocstatus");
        assertTrue(out.contains("存在已经结算的成本核算对象，不允许进行反确认。"), out);
        // The refused unconfirm leaves the bill confirmed.
        assertTrue(out.contains("id=501, allocstatus=2"), out);
    }
}
