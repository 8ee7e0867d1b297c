/*
 * Runs data-check items end to end on a fresh stub database through Runner. check turns item class
 * names into item and plan records, appends them after the data lines with a task line that runs
 * CheckDataDispatchTask for the plan, then prints the stored result fields and keeps the output
 * from the "[records]" marker. Each test loads only the bills one rule needs, some matching and
 * some not, and asserts both the messages for the mismatches and the absence of the matching bill
 * numbers. The shared constants set up one accounting org with its account, cost center, materials
 * and cost objects.
 */
package kd.macc.sca.business.checkdata.item;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

/**
 * The data-check items run by a check plan (CheckDataDispatchTask), grouped by the rule they apply: open bills by status,
 * records missing their counterpart, records differing from their upstream bills, and cost accounts not closed.
 */
class DataCheckItemsTest {

    /**
     * Accounting org 100, referenced by the account, center, start record and bills below.
     */
    private static final String ORG = "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"工厂一\",\"masterid\":100,\"dutyentry\":[{\"duty\":\"10\"}]}]";
    /**
     * Cost account 21 of org 100; messages print its name.
     */
    private static final String ACCOUNT = "load cal_bd_costaccount [{\"id\":21,\"number\":\"CA1\",\"name\":\"主账簿\",\"calorg\":100}]";
    /**
     * Cost center 41 of org 100; messages print its name.
     */
    private static final String CENTER = "load bos_costcenter [{\"id\":41,\"number\":\"CC1\",\"name\":\"一车间\",\"accountorg\":100,\"orgduty\":4,\"enable\":true}]";
    /**
     * Marks cost account 21 as enabled for org 100 in the sca app; the cost-object test relies on
     * org 101 having no such record.
     */
    private static final String STARTED = "load sca_startstdcost [{\"id\":32,\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":21,\"isenabled\":true}]}]";
    /** Production org 102 of the accounting org 100. */
    private static final String PRODUCTION = "load bos_org_structure [{\"view\":\"04\",\"org\":102,\"parent\":100}]";
    /**
     * Materials 81 and 82, each its own master.
     */
    private static final String MATERIALS = "load bd_material [{\"id\":81,\"number\":\"M1\",\"name\":\"产品甲\",\"masterid\":81},"
            + "{\"id\":82,\"number\":\"M2\",\"name\":\"产品乙\",\"masterid\":82}]";
    /**
     * Object 61 comes from order MO-01 and has a booking date; object 62 comes from MO-02 without
     * one.
     */
    private static final String OBJECTS = "load cad_costobject [{\"id\":61,\"number\":\"CO1\",\"name\":\"产品甲\",\"costcenter\":41,\"material\":81,"
            + "\"sotype\":\"PB\",\"srcbillnumber\":\"MO-01\",\"srcbillrow\":1,\"bookdate\":\"2099-01-03\"},{\"id\":62,\"number\":\"CO2\",\"name\":\"产品乙\","
            + "\"costcenter\":41,\"material\":82,\"sotype\":\"PB\",\"srcbillnumber\":\"MO-02\",\"srcbillrow\":1}]";

    /** Registers the items (numbers I1, I2, ... in order; the first at level "A", the others "B"), adds the data, runs the plan; returns the stored result. */
    private static String check(String[] plugins, String... data) {
        // Items and plan default to the sca app.
        return check("sca", plugins, data);
    }

    /** The same, for a plan and items of the app. */
    private static String check(String appNum, String[] plugins, String... data) {
        // Data lines come first, so items and plan are loaded after them.
        List<String> lines = new ArrayList<>(Arrays.asList(data));
        StringBuilder items = new StringBuilder();
        StringBuilder entries = new StringBuilder();
        // For plugins {"X","Y"}: item 901 numbered I1 at level A and item 902 numbered I2 at level
        // B, both enabled in the plan.
        for (int i = 0; i < plugins.length; i++) {
            String sep = i == 0 ? "" : ",";
            items.append(sep).append("{\"id\":").append(901 + i).append(",\"number\":\"I").append(i + 1).append("\",\"name\":\"I").append(i + 1)
                    .append("\",\"plugin\":\"kd.macc.sca.business.checkdata.item.").append(plugins[i]).append("\",\"appnum\":\"").append(appNum).append("\"}");
            entries.append(sep).append("{\"checkitem\":").append(901 + i).append(",\"entryenable\":true,\"level\":\"").append(i == 0 ? "A" : "B").append("\"}");
        }
        lines.add("load sca_datacheckitem [" + items + "]");
        // Plan 911 holds every item and carries the given app.
        lines.add("load sca_datachecktask [{\"id\":911,\"number\":\"PLAN-01\",\"name\":\"月末检查\",\"appnum\":\"" + appNum + "\",\"entryentity\":[" + entries + "]}]");
        // Starts the check for the plan by its number.
        lines.add("task kd.macc.sca.business.checkdata.CheckDataDispatchTask {\"number\":\"PLAN-01\"}");
        // Prints, for each result entry, the item number, status and each finding's object type,
        // description and extra info.
        lines.add("records sca_datacheckresult entryentity.checkitem.number,entryentity.entrystatus,entryentity.subentryentity.objtype,"
                + "entryentity.subentryentity.objdes,entryentity.subentryentity.extralinfo");
        String out = Runner.runFresh(lines.toArray(new String[0]));
        // Keeps the output from "[records]" on; if the marker is missing, indexOf gives -1 and the
        // whole output is kept.
        return out.substring(Math.max(0, out.indexOf("[records]")));
    }

    @Test
    void statusItemsReportTheBillsOfTheMonthStillUnauditedUnallocatedUnconfirmedOrOpen() {
        // Items I1 to I7 in array order, so only I1 is level A. Each rule gets one open and one
        // closed bill: MU-01 status A against MU-02 status C, MA-01 to MA-03 with allocation
        // status 0, 1 and 2, FB-01 status B against FB-02 C, FA-01 to FA-03 like the MA bills,
        // PO-01 not closed against PO-02 closed.
        String out = check(new String[] { "MatUseCollectionAudit", "MatUseCollectionExeAlloc", "MatUseCollectionExeComfirm", "MfgFeeBillAudit",
                "MfgFeeBillToAlloc", "MfgFeeBillToComfirm", "PlannedBillClose" }, ORG, ACCOUNT, CENTER, OBJECTS,
                "load sca_matusecollect [{\"billno\":\"MU-01\",\"billstatus\":\"A\",\"appnum\":\"sca\",\"bookdate\":\"2099-01-05\"},"
                        + "{\"billno\":\"MU-02\",\"billstatus\":\"C\",\"appnum\":\"sca\",\"bookdate\":\"2099-01-05\"}]",
                "load sca_matalloc [{\"billno\":\"MA-01\",\"allocstatus\":\"0\",\"appnum\":\"sca\",\"bizdate\":\"2099-01-05\",\"org\":100,\"costcenter\":41,\"costaccount\":21},"
                        + "{\"billno\":\"MA-02\",\"allocstatus\":\"1\",\"appnum\":\"sca\",\"bizdate\":\"2099-01-05\",\"org\":100,\"costcenter\":41,\"costaccount\":21},"
                        + "{\"billno\":\"MA-03\",\"allocstatus\":\"2\",\"appnum\":\"sca\",\"bizdate\":\"2099-01-05\",\"org\":100,\"costcenter\":41,\"costaccount\":21}]",
                "load sca_mfgfeebill [{\"billno\":\"FB-01\",\"billstatus\":\"B\",\"bizdate\":\"2099-01-05\",\"org\":100,\"costcenter\":41},"
                        + "{\"billno\":\"FB-02\",\"billstatus\":\"C\",\"bizdate\":\"2099-01-05\",\"org\":100,\"costcenter\":41}]",
                "load sca_mfgfeealloc [{\"billno\":\"FA-01\",\"allocstatus\":\"0\",\"bizdate\":\"2099-01-05\",\"costcenter\":41,\"costaccount\":21},"
                        + "{\"billno\":\"FA-02\",\"allocstatus\":\"1\",\"bizdate\":\"2099-01-05\",\"costcenter\":41,\"costaccount\":21},"
                        + "{\"billno\":\"FA-03\",\"allocstatus\":\"2\",\"bizdate\":\"2099-01-05\",\"costcenter\":41,\"costaccount\":21},"
                        + "{\"id\":964,\"billno\":\"FA-04\",\"allocstatus\":\"1\",\"bizdate\":\"2099-01-05\",\"costcenter\":41,\"costaccount\":21}]",
                "operate sca_mfgfeealloc op_confirm 964",
                "load cad_plannedoutputbill [{\"billno\":\"PO-01\",\"appnum\":\"sca\",\"costcenter\":41,\"costobject\":61,\"bizdate\":\"2099-01-05\",\"wipqty\":0,\"closestatu\":false},"
                        + "{\"billno\":\"PO-02\",\"appnum\":\"sca\",\"costcenter\":41,\"costobject\":61,\"bizdate\":\"2099-01-05\",\"wipqty\":0,\"closestatu\":true}]");
        // level "A" gives a warning (B), level "B" an error (C)
        assertTrue(out.contains("I1, entryentity.entrystatus=B, entryentity.subentryentity.objtype=sca_matusecollect, entryentity.subentryentity.objdes=MU-01单据未审核。"), out);
        // I2 is level B, so its entry status is C.
        assertTrue(out.contains("I2, entryentity.entrystatus=C, entryentity.subentryentity.objtype=sca_matalloc, entryentity.subentryentity.objdes=单据编号：MA-01 成本中心：一车间 成本账簿：主账簿 为未分配状态。"), out);
        // The unconfirmed MA-02 falls under the same item as MA-01.
        assertTrue(out.contains("objdes=单据编号：MA-02 成本中心：一车间 成本账簿：主账簿 为未确认状态。"), out);
        assertTrue(out.contains("objdes=单据编号：FB-01 核算组织：工厂一 成本中心：一车间 的制造费用归集单没有审核。, entryentity.subentryentity.extralinfo=单据状态：B"), out);
        assertTrue(out.contains("objdes=单据编号：FA-01 成本中心：一车间 成本账簿：主账簿 未分配。"), out);
        assertTrue(out.contains("objdes=单据编号：FA-02 成本中心：一车间 成本账簿：主账簿 未确认。"), out);
        // Only PO-01 has closestatu false.
        assertTrue(out.contains("objdes=计划生产数量未关闭。, entryentity.subentryentity.extralinfo=单据编号：PO-01，成本核算对象：产品甲"), out);
        // Audited, allocated, confirmed and closed bills must not appear, FA-04 included: it was
        // loaded at allocation status 1 like FA-02 but confirmed by op_confirm before the check.
        assertFalse(out.contains("MU-02") || out.contains("MA-03") || out.contains("FB-02") || out.contains("FA-03") || out.contains("FA-04") || out.contains("PO-02"), out);
    }

    @Test
    void counterpartItemsReportTheRecordsWithoutTheirStandardObjectAllocationCostInfoOrRate() {
        // Center 42 has no material standard and center 41 only an unaudited one; the fee standard
        // FS-01 is audited for 41 only. Orders sit in production org 102 under org 100: MO-01 has
        // object 61, MO-03 none. MU-01's entries total 10 against MU-01_1's used 10, while MU-02
        // has no allocation. Only material 81 has cost info. Resource 1401 has an audited rate,
        // 1402 only an unaudited one.
        String out = check(new String[] { "CostCenterSetMatStd", "CostCenterSetMfgFeeStd", "CostObjectAndMfgOrder", "MatUseCollectionToAlloc",
                "PlannedBillHasStdCost", "ResourceUseHasPrice" }, ORG, ACCOUNT, STARTED, MATERIALS, OBJECTS,
                "load bos_costcenter [{\"id\":41,\"number\":\"CC1\",\"name\":\"一车间\",\"accountorg\":100,\"orgduty\":4,\"enable\":true},"
                        + "{\"id\":42,\"number\":\"CC2\",\"name\":\"二车间\",\"accountorg\":100,\"orgduty\":4,\"enable\":true}]",
                "load sca_matallocstd [{\"billno\":\"MS-01\",\"billstatus\":\"A\",\"appnum\":\"sca\",\"allocentry\":[{\"costcenter\":41}]}]",
                "load sca_mfgfeeallocstdnew [{\"billno\":\"FS-01\",\"billstatus\":\"C\",\"appnum\":\"sca\",\"costcenter\":41}]",
                "load cad_costobjectrule [{\"number\":\"R1\",\"name\":\"工单规则\",\"accountorg\":100,\"sotype\":\"PB\"}]",
                PRODUCTION,
                "load pom_mftorder [{\"billno\":\"MO-01\",\"org\":102,\"treeentryentity\":[{\"material\":81,\"beginbookdate\":\"2099-01-02\",\"taskstatus\":\"B\"}]},"
                        + "{\"billno\":\"MO-03\",\"org\":102,\"treeentryentity\":[{\"material\":82,\"beginbookdate\":\"2099-01-02\",\"taskstatus\":\"B\"}]}]",
                "load sca_matusecollect [{\"id\":921,\"billno\":\"MU-01\",\"billstatus\":\"C\",\"appnum\":\"sca\",\"bookdate\":\"2099-01-05\",\"bizdate\":\"2099-01-05\","
                        + "\"org\":100,\"costcenter\":41,\"entryentity\":[{\"material\":81,\"qty\":4},{\"material\":81,\"qty\":6}]},{\"billno\":\"MU-02\",\"billstatus\":\"C\","
                        + "\"appnum\":\"sca\",\"bookdate\":\"2099-01-05\",\"bizdate\":\"2099-01-05\",\"org\":100,\"costcenter\":41,\"entryentity\":[{\"material\":81,\"qty\":5}]}]",
                "load sca_matalloc [{\"billno\":\"MU-01_1\",\"bizdate\":\"2099-01-05\",\"org\":100,\"costcenter\":41,\"useqty\":10}]",
                "load cad_matcostinfo [{\"number\":\"MC1\",\"name\":\"甲\",\"material\":81}]",
                "load cad_plannedoutputbill [{\"billno\":\"PO-01\",\"billstatus\":\"C\",\"appnum\":\"sca\",\"costobject\":61,\"bizdate\":\"2099-01-05\"},"
                        + "{\"billno\":\"PO-02\",\"billstatus\":\"C\",\"appnum\":\"sca\",\"costobject\":62,\"bizdate\":\"2099-01-05\"}]",
                "load mpdm_resource [{\"id\":1401,\"number\":\"RS1\",\"name\":\"机器工时\"},{\"id\":1402,\"number\":\"RS2\",\"name\":\"人工工时\"}]",
                "load cad_resourcerate [{\"billno\":\"RR-01\",\"billstatus\":\"C\",\"resource\":1401},{\"billno\":\"RR-02\",\"billstatus\":\"A\",\"resource\":1402}]",
                "load sca_resourceuse [{\"billno\":\"RU-01\",\"billstatus\":\"C\",\"appnum\":\"sca\",\"bookdate\":\"2099-01-05\",\"resource\":1401},"
                        + "{\"billno\":\"RU-02\",\"billstatus\":\"C\",\"appnum\":\"sca\",\"bookdate\":\"2099-01-05\",\"resource\":1402}]");
        // Center 42 has no standard row at all.
        assertTrue(out.contains("objtype=sca_matallocstd, entryentity.subentryentity.objdes=成本中心：二车间 没有设置共耗材料分配标准。"), out);
        // The unaudited MS-01 is reported by its number and center.
        assertTrue(out.contains("objtype=sca_matallocstd, entryentity.subentryentity.objdes=单据编号：MS-01 成本中心：一车间 没有审核。"), out);
        assertTrue(out.contains("objtype=sca_mfgfeeallocstdnew, entryentity.subentryentity.objdes=成本中心：二车间 没有设置共耗材料分配标准。"), out);
        // MO-03 matches no cost object, while MO-01 matches object 61.
        assertTrue(out.contains("objdes=生产工单：MO-03没有生成对应的成本核算对象。"), out);
        // MU-01's entries add up to the allocation's used quantity
        assertTrue(out.contains("objdes=单据编号：MU-02 材料费用归集单没有生成分配单。"), out);
        // Object 62 is of material 82, which has no cost info.
        assertTrue(out.contains("objdes=计划生产数量单据编号：PO-02 成本核算对象：产品乙 物料：产品乙 无物料成本信息。"), out);
        // a rate not audited is no rate
        assertTrue(out.contains("objdes=资源耗用量归集单：RU-02 资源：人工工时 不存在对应的价目表。"), out);
        // "MU-01 " with its trailing space matches a report on MU-01 itself but not the allocation
        // number MU-01_1.
        assertFalse(out.contains("FS-01") || out.contains("MO-01") || out.contains("MU-01 ") || out.contains("PO-01") || out.contains("RU-01"), out);
    }

    @Test
    void costObjectItemLeavesOutTheOrdersOfProductionOrgsOfAnAccountingOrgNotEnabled() {
        // Two orders only: MO-03 in org 102 under the enabled org 100 and MO-04 in org 112 under
        // org 101.
        String out = check(new String[] { "CostObjectAndMfgOrder" }, ORG, STARTED, PRODUCTION,
                "load bos_org_structure [{\"view\":\"04\",\"org\":112,\"parent\":101}]",
                "load cad_costobjectrule [{\"number\":\"R1\",\"name\":\"工单规则\",\"accountorg\":100,\"sotype\":\"PB\"}]",
                "load pom_mftorder [{\"billno\":\"MO-03\",\"org\":102,\"treeentryentity\":[{\"material\":82,\"beginbookdate\":\"2099-01-02\",\"taskstatus\":\"B\"}]},"
                        + "{\"billno\":\"MO-04\",\"org\":112,\"treeentryentity\":[{\"material\":82,\"beginbookdate\":\"2099-01-02\",\"taskstatus\":\"B\"}]}]");
        // org 101, over production org 112, has no cost account enabled
        assertTrue(out.contains("objdes=生产工单：MO-03没有生成对应的成本核算对象。"), out);
        // MO-04 must not appear in any finding.
        assertFalse(out.contains("MO-04"), out);
    }

    @Test
    void allocationItemOfTheAcaAppReadsTheAcaAllocations() {
        // Items, plan and data all carry the aca app, and the bills sit only in aca_ tables;
        // MU-01's single entry of 10 matches MU-01_1's used quantity of 10.
        String out = check("aca", new String[] { "MatUseCollectionToAlloc" }, ORG, CENTER,
                "load aca_matusecollect [{\"billno\":\"MU-01\",\"billstatus\":\"C\",\"appnum\":\"aca\",\"bookdate\":\"2099-01-05\",\"bizdate\":\"2099-01-05\","
                        + "\"org\":100,\"costcenter\":41,\"entryentity\":[{\"qty\":10}]}]",
                "load aca_matalloc [{\"billno\":\"MU-01_1\",\"appnum\":\"aca\",\"bizdate\":\"2099-01-05\",\"org\":100,\"costcenter\":41,\"useqty\":10}]");
        // The single item is level A; status A with no finding naming MU-01 means the aca
        // allocation was matched.
        assertTrue(out.contains("I1, entryentity.entrystatus=A"), out);
        assertFalse(out.contains("MU-01"), out);
    }

    @Test
    void completedOutputItemComparesAnInboundBillOfAnEarlierMonth() {
        // The inbound bill is dated in a month before FO-01's booking month, and its quantity 10
        // for MO-01 equals FO-01's completed quantity 10.
        String out = check(new String[] { "FactnedBillAndMfg" }, ORG, CENTER, MATERIALS, OBJECTS,
                "load im_mdc_mftmanuinbill [{\"id\":2001,\"billno\":\"IN-01\",\"biztime\":\"2000-12-28\",\"billentry\":[{\"material\":81,\"qty\":10,\"manubill\":\"MO-01\"}]}]",
                "load cad_factnedoutputbill [{\"billno\":\"FO-01\",\"appnum\":\"sca\",\"bookdate\":\"2099-01-05\",\"material\":81,\"completetype\":\"WIPCOMPELETE\","
                        + "\"sourcebill\":2001,\"completeqty\":10,\"entryentity\":[{\"costobject\":61}]}]");
        assertTrue(out.contains("I1, entryentity.entrystatus=A"), out);
        // The item passes instead of reporting the inbound bill as different.
        assertFalse(out.contains("完工入库数量归集的数据与上游单据的数据不一致"), out);
    }

    @Test
    void resourceUseItemSumsAReportWithAnEntryWithoutUnitAndOneInSeconds() {
        // Units 91 and 93 are hours and seconds; the report for MO-01 row 1 of resource 1401 has
        // three sub-rows, and RU-01 collects 60 for object 61.
        String out = check(new String[] { "ResourceUse" }, ORG, CENTER, MATERIALS, OBJECTS,
                "load bd_measureunits [{\"id\":91,\"number\":\"hour\",\"name\":\"小时\"},{\"id\":93,\"number\":\"second\",\"name\":\"秒\"}]",
                "load mpdm_resource [{\"id\":1401,\"number\":\"RS1\",\"name\":\"机器工时\"}]",
                "load pom_processreportbill [{\"billno\":\"MO-01\",\"sumentry\":[{\"resource\":1401,\"manufacturenun\":\"MO-01\",\"manufacturerow\":1,"
                        + "\"completqty\":10,\"sumsubentry\":[{\"entryunit\":91,\"entrysumqty\":1},{\"entrysumqty\":30},{\"entryunit\":93,\"entrysumqty\":10}]}]}]",
                "load sca_resourceuse [{\"billno\":\"RU-01\",\"appnum\":\"sca\",\"source\":\"SYS\",\"bookdate\":\"2099-01-05\",\"resource\":1401,"
                        + "\"entryentity\":[{\"costobject\":61,\"facthour\":60,\"factuse\":10}]}]");
        // 60 minutes and 10 seconds against the 60 collected; the entry without unit adds nothing
        assertTrue(out.contains("objdes=车间-工序汇报数据与资源耗用量归集数据不一致。, entryentity.subentryentity.extralinfo=来源单据编号：MO-01，行号：1"), out);
    }

    @Test
    void upstreamItemsReportTheCollectedRowsThatDifferFromTheirSourceBills() {
        // Items I1 to I5, only I1 at level A. FO-01 (material 81) and FO-02 (material 82) both
        // point to inbound bill 2001. MU-01, source SYSIMPORT_PROGET, holds 81×5 and 82×4 against
        // issue bill MO-01 of 81×5. FB-01 books 100 against V-01 and FB-02 books 60 against V-02.
        // PO-01 plans 10 against MO-01's 10, PO-02 plans 10 against MO-02's 8. RU-01 collects 80
        // against a report of one hour.
        String out = check(new String[] { "FactnedBillAndMfg", "MatUseCollection", "MfgFeeBill", "PlannedBillAndMfgOrder", "ResourceUse" },
                ORG, CENTER, MATERIALS, OBJECTS,
                "load im_mdc_mftmanuinbill [{\"id\":2001,\"billno\":\"IN-01\",\"biztime\":\"2099-01-05\",\"billentry\":[{\"material\":81,\"qty\":10,\"manubill\":\"MO-01\"}]}]",
                "load cad_factnedoutputbill [{\"billno\":\"FO-01\",\"appnum\":\"sca\",\"bookdate\":\"2099-01-05\",\"material\":81,\"completetype\":\"WIPCOMPELETE\","
                        + "\"sourcebill\":2001,\"completeqty\":10,\"entryentity\":[{\"costobject\":61}]},{\"billno\":\"FO-02\",\"appnum\":\"sca\",\"bookdate\":\"2099-01-05\","
                        + "\"material\":82,\"completetype\":\"WIPCOMPELETE\",\"sourcebill\":2001,\"completeqty\":10,\"entryentity\":[{\"costobject\":62}]}]",
                "load im_mdc_mftproorder [{\"billno\":\"MO-01\",\"biztime\":\"2099-01-05\",\"billentry\":[{\"material\":81,\"qty\":5}]}]",
                "load sca_matusecollect [{\"billno\":\"MU-01\",\"appnum\":\"sca\",\"source\":\"SYSIMPORT_PROGET\",\"bookdate\":\"2099-01-05\",\"bizdate\":\"2099-01-05\","
                        + "\"entryentity\":[{\"material\":81,\"qty\":5,\"costobject\":61},{\"material\":82,\"qty\":4,\"costobject\":62}]}]",
                "load gl_voucher [{\"billno\":\"V-01\",\"bizdate\":\"2099-01-05\",\"entries\":[{\"id\":3001,\"entrydc\":\"1\",\"debitlocal\":100}]},"
                        + "{\"billno\":\"V-02\",\"bizdate\":\"2099-01-05\",\"entries\":[{\"id\":3002,\"entrydc\":\"1\",\"debitlocal\":50}]}]",
                "load sca_mfgfeebill [{\"billno\":\"FB-01\",\"bizdate\":\"2099-01-05\",\"srcbillnum\":\"V-01\",\"totalamount\":100,\"mfgfeebillentry\":[{\"voucherentry\":3001}]},"
                        + "{\"billno\":\"FB-02\",\"bizdate\":\"2099-01-05\",\"srcbillnum\":\"V-02\",\"totalamount\":60,\"mfgfeebillentry\":[{\"voucherentry\":3002}]}]",
                "load pom_mftorder [{\"billno\":\"MO-01\",\"createtime\":\"2099-01-05\",\"treeentryentity\":[{\"material\":81,\"qty\":10,\"taskstatus\":\"B\"}]},"
                        + "{\"billno\":\"MO-02\",\"createtime\":\"2099-01-05\",\"treeentryentity\":[{\"material\":82,\"qty\":8,\"taskstatus\":\"B\"}]}]",
                "load cad_plannedoutputbill [{\"billno\":\"PO-01\",\"appnum\":\"sca\",\"costobject\":61,\"bizdate\":\"2099-01-05\",\"qty\":10},"
                        + "{\"billno\":\"PO-02\",\"appnum\":\"sca\",\"costobject\":62,\"bizdate\":\"2099-01-05\",\"qty\":10}]",
                "load bd_measureunits [{\"id\":91,\"number\":\"hour\",\"name\":\"小时\"}]",
                "load mpdm_resource [{\"id\":1401,\"number\":\"RS1\",\"name\":\"机器工时\"}]",
                "load pom_processreportbill [{\"billno\":\"MO-01\",\"sumentry\":[{\"resource\":1401,\"manufacturenun\":\"MO-01\",\"manufacturerow\":1,"
                        + "\"completqty\":10,\"sumsubentry\":[{\"entryunit\":91,\"entrysumqty\":1}]}]}]",
                "load sca_resourceuse [{\"billno\":\"RU-01\",\"appnum\":\"sca\",\"source\":\"SYS\",\"bookdate\":\"2099-01-05\",\"resource\":1401,"
                        + "\"entryentity\":[{\"costobject\":61,\"facthour\":80,\"factuse\":10}]}]");
        // the inbound bill holds MO-01's row only
        assertTrue(out.contains("objdes=完工入库数量归集的数据与上游单据的数据不一致。, entryentity.subentryentity.extralinfo=完工入库单 单据编号：MO-02 行号：1"), out);
        // the issue bill's MO-01 row 1 matches material, quantity and date; the row of MO-02 has no source
        assertTrue(out.contains("objdes=此项与上游单据数据不一致。, entryentity.subentryentity.extralinfo=来源单据编号：MO-02，行号：1"), out);
        // FB-01 books 100 as its voucher entry (debit 100); FB-02 books 60 against a debit of 50
        assertTrue(out.contains("objdes=制造费用归集与凭证数据不一致。, entryentity.subentryentity.extralinfo=来源单据编号：V-02。"), out);
        // PO-02 plans 10 while MO-02 orders 8.
        assertTrue(out.contains("objdes=计划生产数量归集与生产工单的数据不一致。, entryentity.subentryentity.extralinfo=来源单据编号：MO-02，行号：1"), out);
        // the report's one hour is 60 minutes, not the 80 collected
        assertTrue(out.contains("objdes=车间-工序汇报数据与资源耗用量归集数据不一致。, entryentity.subentryentity.extralinfo=来源单据编号：MO-01，行号：1"), out);
        // The matching FO-01 row and voucher V-01 give no finding.
        assertFalse(out.contains("单据编号：MO-01 行号") || out.contains("V-01。"), out);
        // Only the resource item reports MO-01 row 1, so that text appears exactly once; the
        // assertion above already shows it is present.
        assertTrue(out.indexOf("来源单据编号：MO-01，行号：1") == out.lastIndexOf("来源单据编号：MO-01，行号：1"), out);
    }

    @Test
    void closeAccountItemReportsTheCostAccountClosedBeforeItsCurrentPeriod() {
        // Org 101 is a business org mapped to accounting org 100 through system 5; period 1 is the
        // only period of type 7 and spans a wide range; 101's last close date lies before that
        // period begins.
        String out = check(new String[] { "CostCloseAccount" }, ORG,
                "load bos_org [{\"id\":101,\"number\":\"ORG2\",\"name\":\"工厂二\",\"masterid\":101}]",
                "load bd_periodtype [{\"id\":7,\"number\":\"PT\",\"name\":\"自然月\"}]",
                "load bd_period [{\"id\":1,\"number\":\"P1\",\"name\":\"本期\",\"periodtype\":7,\"begindate\":\"2000-01-01\",\"enddate\":\"2999-12-31\"}]",
                "load cal_bd_calpolicy [{\"id\":11,\"number\":\"P1\",\"name\":\"政策\",\"periodtype\":7}]",
                "load bd_accountingsys [{\"id\":5,\"number\":\"AS1\",\"name\":\"会计体系\",\"bizorgentry\":[{\"bizorg\":101,\"bizacctorg\":100}]}]",
                "load cal_bd_costaccount [{\"id\":21,\"number\":\"CA1\",\"name\":\"主账簿\",\"calorg\":100,\"calsystem\":5,\"enable\":true,\"enablestandardcost\":true}]",
                "load cal_sysctrlentity [{\"org\":100,\"entry\":[{\"costaccount\":21,\"calpolicy\":11,\"isenabled\":true}]}]", STARTED,
                "load cal_closeaccounttable [{\"owner\":101,\"isleaf\":true,\"closedate\":\"1999-12-31\"}]");
        // The single item is level A, so the unclosed cost account 21 gives a warning B.
        assertTrue(out.contains("I1, entryentity.entrystatus=B, entryentity.subentryentity.objtype=cal_bd_costaccount, entryentity.subentryentity.objdes=成本账簿：主账簿 没有关账。"), out);
    }
}
