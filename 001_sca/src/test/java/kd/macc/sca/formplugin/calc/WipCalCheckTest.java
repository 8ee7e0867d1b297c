/*
 * Runs the check item of the WIP-calculation wizard on a small org with one book, one cost center
 * and two unaudited planned-output bills. The shared script confirms the check setting and
 * advances progress, so each test starts after the check has run and only adds reading steps.
 */
package kd.macc.sca.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.sca.RunnerScripts;


/**
 * The WIP-calculation wizard's legality check: check button, check setting, the check task on the running form, result and details.
 */
class WipCalCheckTest {

    /**
     * Only PO-01's bizdate lies within period 202401; PO-02's lies after the period's end date, so
     * only PO-01 should fail the audit item.
     */
    private static final String[] DATA = {
        "load bd_currency [{\"id\":1,\"number\":\"CNY\",\"name\":\"人民币\",\"masterid\":1,\"amtprecision\":2}]",
        "load bd_period [{\"id\":202401,\"number\":\"2024-01\",\"name\":\"2024-01\",\"begindate\":\"2024-01-01\",\"enddate\":\"2024-01-31\"}]",
        "load cal_bd_calpolicy [{\"id\":11,\"number\":\"P1\",\"name\":\"政策\",\"currency\":1}]",
        "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"工厂一\",\"masterid\":100,\"enable\":true,\"dutyentry\":[{\"duty\":\"10\"}]}]",
        "load cal_bd_costaccount [{\"id\":21,\"number\":\"CA1\",\"name\":\"主账簿\",\"masterid\":21,\"calorg\":100,\"calpolicy\":11,\"ismainaccount\":true,\"enable\":true}]",
        "load cal_sysctrlentity [{\"id\":31,\"org\":100,\"entry\":[{\"costaccount\":21,\"calpolicy\":11,\"startperiod\":202401,\"currentperiod\":202401,\"isenabled\":true}]}]",
        "load sca_startstdcost [{\"id\":32,\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":21,\"calpolicy\":11,\"isenabled\":true,\"isinit\":true,\"startperiod\":202401,\"currentperiod\":202401}]}]",
        "load bos_costcenter [{\"id\":41,\"number\":\"CC1\",\"name\":\"一车间\",\"masterid\":41,\"accountorg\":100,\"orgduty\":4}]",
        "load cad_plannedoutputbill [{\"id\":51,\"billno\":\"PO-01\",\"billstatus\":\"A\",\"appnum\":\"sca\",\"accountorg\":100,\"costcenter\":41,\"bizdate\":\"2024-01-10\",\"qty\":10},"
            + "{\"id\":52,\"billno\":\"PO-02\",\"billstatus\":\"A\",\"appnum\":\"sca\",\"accountorg\":100,\"costcenter\":41,\"bizdate\":\"2024-02-10\",\"qty\":10}]",
        "org 100",
        "open sca_wipcalwizards",
        "item check",
        "click btnok",
        "progress 5" };

    private static String run(String... more) {
        return RunnerScripts.runFresh(DATA, more);
    }

    @Test
    void checkButtonRunsTheCheckTaskAndShowsItsResult() {
        // print shows the state after the shared script, which already opened the check result
        // page.
        String out = run("print");
        assertTrue(out.contains("[progress] progressbarap 100%"), out);
        assertTrue(out.contains("[opened] sca_checkresult"), out);
        // the unaudited planned-output bill of the period fails its item; the other items pass
        assertTrue(out.contains("[0] detailstep=计划产量单已审核 dtstatus=3"), out);
        // The data holds no completed-output bills, so this item gets dtstatus 4, the passed
        // state.
        assertTrue(out.contains("[1] detailstep=完工产量单已审核 dtstatus=4"), out);
    }

    @Test
    void calcReportListOpensTheDetailsOfAFailedCheckItem() {
        // The calculation report list's row 0 is the check's report, and its first detail-step
        // hyperlink opens the detail form of the failed item.
        String out = run("list sca_calcreport", "openrow 0", "hyperlink detailstep 0", "print");
        assertTrue(out.contains("[opened] sca_checkdetail"), out);
        assertTrue(out.contains("billno=PO-01 description=计划产量单PO-01未审核。"), out);
        // the unaudited bill of another period is outside the check
        assertTrue(out.contains("entryentity: 1 row(s)"), out);
    }
}
