/*
 * Checks the import steps of automatic execution schemes. Each test loads source bills, runs one
 * or more steps of a scheme on cost account 300, and searches the runner output for the target
 * records and the per-step log detail. The two run overloads build the script, with the short form
 * wrapping a single step of app sca. Audited bills (status C) are loaded beside ones in status A,
 * so the expected counts show which bills a step picks up.
 */
package kd.macc.sca.business.invocation.executor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class SchemeImportExecutorsTest {
    /**
     * Shared fixture for every test. The start entry is not here because run adds it for the app
     * under test.
     */
    private static final String[] ORG = {
            "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org 1\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
            "load bos_user [{\"id\":1,\"number\":\"u1\",\"name\":\"User 1\"}]",
            "load bd_period [{\"id\":202401,\"number\":\"2024-01\",\"begindate\":\"2024-01-01\",\"enddate\":\"2024-01-31\"}]",
            "load cal_bd_costaccount [{\"id\":300,\"number\":\"CA1\",\"calorg\":100}]",
            "load cal_sysctrlentity [{\"org\":100,\"entry\":[{\"costaccount\":300,\"startperiod\":202401,\"currentperiod\":202401,\"isenabled\":true}]}]",
            "load bos_costcenter [{\"id\":500,\"number\":\"CC1\",\"name\":\"Workshop 1\",\"accountorg\":100,\"orgduty\":4,\"status\":\"C\",\"enable\":true}]",
            "load bd_material [{\"id\":600,\"number\":\"M1\",\"name\":\"Steel\"},{\"id\":601,\"number\":\"P1\",\"name\":\"Product\"}]"};

    /** Account 5101 and the audited import scheme that collects its voucher rows for cost account 300. */
    private static final String OVERHEAD_ACCOUNT = "load bd_accountview [{\"id\":700,\"number\":\"5101\",\"name\":\"Overhead\"}]";
    /**
     * Used by both the sca and eca overhead tests, so both collect the voucher rows posted to
     * account 700.
     */
    private static final String OVERHEAD_IMPORT_SCHEME = "load sca_mfgfeeimpsch [{\"billno\":\"IS1\",\"billstatus\":\"C\",\"org\":100,\"costaccount\":300,"
            + "\"srcbizsys\":{\"number\":\"gl\"},\"accountviews\":[700]}]";

    private static String run(String businessType, String oper, String... data) {
        // A one-step scheme of app sca.
        return run("sca", new String[] { businessType, oper }, data);
    }

    /** Runs a scheme of the app with the steps (business type, operation, ...) after the data lines; "records" lines run last. */
    private static String run(String app, String[] steps, String... data) {
        List<String> lines = new ArrayList<>(Arrays.asList(ORG));
        // The start entry is written for the given app, so the eca tests enable account 300 for
        // eca instead of sca.
        lines.add("load sca_startstdcost [{\"billno\":\"S1\",\"org\":100,\"appnum\":\"" + app
                + "\",\"entryentity\":[{\"costaccount\":300,\"isenabled\":true}]}]");
        // Lines starting with "records" are held back and appended after the scheme run, so they
        // show what the steps created. All other data lines, including "app sca" and "list ..."
        // lines, run before the scheme.
        List<String> after = new ArrayList<>();
        for (String line : data) {
            (line.startsWith("records") ? after : lines).add(line);
        }
        lines.addAll(Arrays.asList(SchemeScript.runScheme(app, 300, steps)));
        lines.addAll(after);
        // Prints each scheme log detail, the text the tests match with "成功引入N条数据。".
        lines.add("records sca_schemelog entryentity.detail");
        return Runner.runFresh(lines.toArray(new String[0]));
    }

    @Test
    void materialUseStepImportsTheIssueBillsOfTheInnerSystemCostCenters() {
        // Only OUT1 is audited, so one bill is imported and OUT2 (status A) is skipped. The
        // sysparam row sets matcollectway INNERSYSIMPORT for org 100.
        String out = run("sca_matusecollect", "SYSIMPORT",
                "load cad_sysparam [{\"accountorg\":100,\"appnum\":\"sca\",\"tab\":\"costaccumultabpage\",\"matcollectway\":\"INNERSYSIMPORT\"}]",
                "load im_materialreqoutbill [{\"billno\":\"OUT1\",\"billstatus\":\"C\",\"biztime\":\"2024-01-12\",\"billentry\":"
                        + "[{\"material\":600,\"qty\":2,\"costcenter\":500}]},{\"billno\":\"OUT2\",\"billstatus\":\"A\",\"biztime\":\"2024-01-12\","
                        + "\"billentry\":[{\"material\":600,\"qty\":3,\"costcenter\":500}]}]",
                "app sca", "list sca_matusecollect");
        assertTrue(out.contains("detail=成功引入1条数据。"), out);
    }

    @Test
    void productionOrderStepsMakeCostObjectsThenPlannedOutputCompletedOutputAndResourceUse() {
        // The cost object step runs first. The completion bill and the process report both point
        // at order MO1 row 1, the row cost object MO1-1 comes from.
        String out = run("sca", new String[] { "cad_costobject", "SYSIMPORT", "cad_plannedoutputbill", "SYSIMPORT", "cad_factnedoutputbill",
                "SYSIMPORT", "sca_resourceuse", "SYSIMPORT" },
                "load pom_mftorder [{\"billno\":\"MO1\",\"billstatus\":\"C\",\"org\":100,\"createtime\":\"2024-01-05\",\"treeentryentity\":"
                        + "[{\"material\":601,\"qty\":10,\"costcenter\":500,\"taskstatus\":\"B\"}]}]",
                "load cad_costobjectrule [{\"number\":\"R1\",\"accountorg\":100,\"costcenter\":500,\"sotype\":\"PB\",\"status\":\"C\"}]",
                "load cad_sysparam [{\"accountorg\":100,\"appnum\":\"sca\",\"tab\":\"costaccumultabpage\",\"completetype\":\"OBJECTRULE\","
                        + "\"resourceusetype\":\"OBJECTRULE\"}]",
                "load im_mdc_mftmanuinbill [{\"billno\":\"IN1\",\"billstatus\":\"C\",\"org\":100,\"biztime\":\"2024-01-20\",\"billentry\":"
                        + "[{\"material\":601,\"qty\":4,\"manubill\":\"MO1\",\"manuentryseq\":1}]}]",
                "load mpdm_resource [{\"id\":900,\"number\":\"RES1\",\"name\":\"Lathe\"}]",
                "load sfc_processreportbill [{\"billno\":\"PR1\",\"billstatus\":\"C\",\"org\":100,\"biztime\":\"2024-01-15\",\"sumentry\":"
                        + "[{\"resource\":900,\"manufacturenun\":\"MO1\",\"manufacturerow\":1,\"hours\":7.5}]}]",
                "records cad_plannedoutputbill costobject.number,qty",
                "records cad_factnedoutputbill entryentity.costobject.number,completeqty",
                "records sca_resourceuse entryentity.costobject.number,entryentity.facthour");
        // Planned output takes the order quantity 10, completed output takes the inbound quantity
        // 4, and resource use takes the reported 7.5 hours.
        assertTrue(out.contains("costobject.number=MO1-1, qty=10") && out.contains("entryentity.costobject.number=MO1-1, completeqty=4")
                && out.contains("entryentity.costobject.number=MO1-1, entryentity.facthour=7.5"), out);
        // A split with limit -1 keeps trailing empty parts, so n matches give n+1 parts. Five
        // parts means the detail appears exactly four times, once per step.
        assertTrue(out.split("detail=成功引入1条数据。", -1).length == 5, out);
    }

    @Test
    void mfgFeeStepCollectsTheVoucherRowsOfTheSchemeAccountsPerCostCenter() {
        // Two voucher rows post to account 700 and cost center 500, with debits of 120 and 30.
        String out = run("sca_mfgfeebill", "SYSIMPORT",
                OVERHEAD_ACCOUNT, OVERHEAD_IMPORT_SCHEME,
                "load gl_voucher [{\"billno\":\"V1\",\"billstatus\":\"C\",\"org\":100,\"bizdate\":\"2024-01-25\",\"entries\":"
                        + "[{\"account\":700,\"costcenter\":500,\"debitlocal\":120},{\"account\":700,\"costcenter\":500,\"debitlocal\":30}]}]",
                "records sca_mfgfeebill costcenter.number,totalamount,srcbillnum");
        // The rows are summed into one bill for CC1: 120 + 30 = 150, with source V1, counted as
        // one imported record.
        assertTrue(out.contains("costcenter.number=CC1, totalamount=150, srcbillnum=V1") && out.contains("detail=成功引入1条数据。"), out);
    }

    @Test
    void purchasePriceStepCopiesTheAuditedPurchaseAdjustmentsWithTheStoreCostCenter() {
        // CA-1 names storage org 110, and the cost-center source maps center 500 to 110. That
        // mapping is how the copy gets cost center CC1.
        String out = run("sca_purchpricediff", "IMPORT",
                "load bos_org [{\"id\":110,\"number\":\"INV1\",\"name\":\"Store 1\"}]",
                "load bos_costcentersource [{\"costcenter\":500,\"data\":110}]",
                "load cal_costadjust_subentity [{\"billno\":\"CA-1\",\"billstatus\":\"C\",\"calorg\":100,\"costaccount\":300,\"createtype\":\"G\","
                        + "\"entryentity\":[{\"material\":600,\"storageorgunit\":110,\"adjustamt\":40,\"subentryentity\":[{\"sub_adjustamt\":40}]}]}]",
                "records sca_purchpricediff billno,createtype,entryentity.costcenter.number");
        assertTrue(out.contains("billno=CA-1, createtype=G, entryentity.costcenter.number=CC1") && out.contains("detail=成功引入1条数据。"), out);
    }

    @Test
    void workHoursFeeStepOfTheServiceCostAppCollectsTheAuditedSheetsOfThePeriod() {
        // Only WH1 is audited: 6 hours at price 25 give an amount of 150. WH2's 9 hours are not
        // included.
        String out = run("eca", new String[] { "eca_workhoursfee", "IMPORT" },
                "load cad_costobject [{\"id\":800,\"number\":\"CO1\",\"name\":\"Service order\",\"org\":100,\"costcenter\":500}]",
                "load eca_workhours [{\"billno\":\"WH1\",\"billstatus\":\"C\",\"org\":100,\"costcenter\":500,\"bizdate\":\"2024-01-10\",\"entryentity\":"
                        + "[{\"costobject\":800,\"workhours\":6,\"price\":25}]},{\"billno\":\"WH2\",\"billstatus\":\"A\",\"org\":100,\"costcenter\":500,"
                        + "\"bizdate\":\"2024-01-11\",\"entryentity\":[{\"costobject\":800,\"workhours\":9,\"price\":25}]}]",
                "records eca_workhoursfee costcenter.number,amount,entryentity.srcbillno");
        assertTrue(out.contains("costcenter.number=CC1, amount=150, entryentity.srcbillno=WH1") && out.contains("detail=成功引入1条数据。"), out);
    }

    @Test
    void costBomStepCopiesTheAuditedBomsOfTheOrg() {
        // BOM1 is audited and BOM2 is in status A, so exactly one BOM is copied.
        String out = run("cad_costbom", "COSTBOM",
                "load pdm_mftbom [{\"billno\":\"BOM1\",\"billstatus\":\"C\",\"org\":100,\"material\":601,\"entryentity\":[{\"material\":600,\"qty\":2}]},"
                        + "{\"billno\":\"BOM2\",\"billstatus\":\"A\",\"org\":100,\"material\":600}]",
                "records sca_schemelog scheme,executeresult,executetype,appnum,entryentity.businessname");
        assertTrue(out.contains("detail=成功引入1条数据。"), out);
        // the scheduled task writes a successful scheme log of the step
        assertTrue(out.contains("scheme=5000, executeresult=1, executetype=task, appnum=sca, entryentity.businessname=同步制造BOM"), out);
    }

    @Test
    void bomSettingStepAddsASettingForEachMaterialOfTheAuditedCostBoms() {
        // Both cost BOMs are audited, but material 600 already has setting BS0. Only material 601
        // (P1) gets a new setting, pointing at CB1, hence the count of 1.
        String out = run("cad_bomsetting", "REFRESHBOM",
                "load cad_costbom [{\"id\":70,\"billno\":\"CB1\",\"billstatus\":\"C\",\"org\":100,\"material\":601},"
                        + "{\"id\":71,\"billno\":\"CB2\",\"billstatus\":\"C\",\"org\":100,\"material\":600}]",
                "load cad_bomsetting [{\"billno\":\"BS0\",\"billstatus\":\"C\",\"org\":100,\"material\":600,\"costbom\":71}]",
                "records cad_bomsetting material.number,costbom.billno");
        assertTrue(out.contains("material.number=P1, costbom.billno=CB1") && out.contains("detail=成功引入1条数据。"), out);
    }

    @Test
    void routerStepCopiesTheAuditedProcessRoutesOnce() {
        // R1 is audited and carries operation 80; R2 is in status A. Only R1 is copied, with its
        // operation entry.
        String out = run("cad_router", "ROUTER",
                "load bd_operation [{\"id\":80,\"number\":\"OP10\",\"name\":\"Cutting\"}]",
                "load pdm_route [{\"billno\":\"R1\",\"billstatus\":\"C\",\"org\":100,\"material\":601,\"entryentity\":[{\"operation\":80}]},"
                        + "{\"billno\":\"R2\",\"billstatus\":\"A\",\"org\":100,\"material\":600}]",
                "records cad_router material.number,entryentity.operation.number");
        assertTrue(out.contains("material.number=P1, entryentity.operation.number=OP10") && out.contains("detail=成功引入1条数据。"), out);
    }

    @Test
    void routerSettingStepAddsASettingForEachMaterialOfTheAuditedCostRoutes() {
        // CR1 is audited for material 601 and CR2 is in status A, so only P1 receives a setting.
        String out = run("cad_routersetting", "REFRESHROUTE",
                "load cad_router [{\"billno\":\"CR1\",\"billstatus\":\"C\",\"org\":100,\"material\":601},"
                        + "{\"billno\":\"CR2\",\"billstatus\":\"A\",\"org\":100,\"material\":600}]",
                "records cad_routersetting material.number,router.billno");
        assertTrue(out.contains("material.number=P1, router.billno=CR1") && out.contains("detail=成功引入1条数据。"), out);
    }

    @Test
    void mfgFeeStepOfTheServiceCostAppImportsThroughTheCostAccountingService() {
        // Same import scheme and account as the sca overhead test, but run as app eca with step
        // cad_mfgfeebill IMPORT.
        String out = run("eca", new String[] { "cad_mfgfeebill", "IMPORT" },
                OVERHEAD_ACCOUNT, OVERHEAD_IMPORT_SCHEME,
                "load gl_voucher [{\"billno\":\"V1\",\"billstatus\":\"C\",\"org\":100,\"bizdate\":\"2024-01-25\",\"entries\":"
                        + "[{\"account\":700,\"costcenter\":500,\"debitlocal\":80}]}]",
                "records sca_mfgfeebill costcenter.number,totalamount,srcbillnum");
        // The single voucher row of 80 yields a total of 80 in sca_mfgfeebill, with V1 as its
        // source bill.
        assertTrue(out.contains("costcenter.number=CC1, totalamount=80, srcbillnum=V1") && out.contains("detail=成功引入1条数据。"), out);
    }
}
