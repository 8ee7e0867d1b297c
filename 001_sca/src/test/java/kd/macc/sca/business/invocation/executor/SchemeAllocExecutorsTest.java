/*
 * Checks allocation steps of automatic execution schemes against one shared fixture: org 100, cost
 * account 300, period 202401, cost center 500 and cost object 61. Each test passes step pairs and
 * extra load lines to run. That method assembles the fixture, the test data, the scheme run and
 * two listing commands into one script, and executes it on a fresh runner. Assertions match
 * substrings of the printed output, such as sent messages, log details and record dumps.
 */
package kd.macc.sca.business.invocation.executor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

/**
 * Allocation steps of an automatic execution scheme: material allocation import, manufacturing overhead allocation and
 * in-cost-center allocation.
 */
class SchemeAllocExecutorsTest {
    /**
     * The system-control entry makes 202401 the current period of account 300, and the start entry
     * enables that account for app sca. The bills the tests load are dated inside that period.
     */
    private static final String[] ORG = {
        "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"工厂一\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
        "load bos_user [{\"id\":1,\"number\":\"u1\",\"name\":\"User 1\"}]",
        "load bd_currency [{\"id\":1,\"number\":\"CNY\",\"name\":\"人民币\",\"amtprecision\":2}]",
        "load cal_bd_calpolicy [{\"id\":11,\"number\":\"P1\",\"name\":\"政策\",\"currency\":1}]",
        "load bd_period [{\"id\":202401,\"number\":\"2024-01\",\"begindate\":\"2024-01-01\",\"enddate\":\"2024-01-31\"}]",
        "load cal_bd_costaccount [{\"id\":300,\"number\":\"CA1\",\"name\":\"主账簿\",\"calorg\":100,\"calpolicy\":11}]",
        "load cal_sysctrlentity [{\"org\":100,\"entry\":[{\"costaccount\":300,\"startperiod\":202401,\"currentperiod\":202401,\"isenabled\":true}]}]",
        "load sca_startstdcost [{\"billno\":\"S1\",\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":300,\"isenabled\":true}]}]",
        "load bos_costcenter [{\"id\":500,\"number\":\"CC1\",\"name\":\"一车间\",\"accountorg\":100,\"orgduty\":4}]",
        "load bd_material [{\"id\":600,\"number\":\"M1\",\"name\":\"钢板\"},{\"id\":601,\"number\":\"P1\",\"name\":\"产品甲\"}]",
        "load cad_costobject [{\"id\":61,\"number\":\"CO1\",\"name\":\"产品甲\",\"costcenter\":500,\"material\":601}]" };

    /** Runs a scheme of the steps (business type, operation, ...) over org 100 / cost account 300 and lists its log. */
    private static String run(String[] steps, String... data) {
        // Order matters: fixture, then test data, then the scheme steps, so the scheme sees every
        // loaded record. The list and records commands come last and show the state after the run.
        List<String> lines = new ArrayList<>(Arrays.asList(ORG));
        lines.addAll(Arrays.asList(data));
        lines.addAll(Arrays.asList(SchemeScript.runScheme("sca", 300, steps)));
        lines.add("list sca_schemelog");
        lines.add("records sca_matalloc billno,usetype,allocstatus,useqty,costobject.number");
        // The result is the runner's whole text output, which the tests search with contains.
        return Runner.runFresh(lines.toArray(new String[0]));
    }

    @Test
    void materialAllocationStepImportsTheAuditedCollectionsOfThePeriod() {
        // MU-01 is audited (status C) with two entries, and MU-02 is in status A. The count of 2
        // in the message equals MU-01's entries only, so MU-02 is not imported.
        String out = run(new String[] { "sca_matalloc", "IMPORT" },
                "load sca_matusecollect [{\"billno\":\"MU-01\",\"billstatus\":\"C\",\"appnum\":\"sca\",\"org\":100,\"costcenter\":500,\"bookdate\":\"2024-01-10\","
                        + "\"entryentity\":[{\"material\":600,\"qty\":5,\"costobject\":61},{\"material\":600,\"qty\":3}]},"
                        + "{\"billno\":\"MU-02\",\"billstatus\":\"A\",\"appnum\":\"sca\",\"org\":100,\"costcenter\":500,\"bookdate\":\"2024-01-10\","
                        + "\"entryentity\":[{\"material\":600,\"qty\":2}]}]");
        assertTrue(out.contains("[message sent] to [1]: 自动执行方案 - 材料耗用分配执行成功，数据2条。"), out);
        assertTrue(out.contains("detail=成功引入2条数据。"), out);
        // one allocation per entry of the audited bill: the entry with a cost object is direct use
        assertTrue(out.contains("[records] sca_matalloc: 2"), out);
        // The entry carrying cost object 61 becomes usetype 2 with allocstatus 1. The entry
        // without one becomes usetype 1 with allocstatus 0 and a null cost object.
        assertTrue(out.contains("usetype=2, allocstatus=1, useqty=5, costobject.number=CO1"), out);
        assertTrue(out.contains("usetype=1, allocstatus=0, useqty=3, costobject.number=null"), out);
    }

    @Test
    void overheadAllocationStepRunsOnTheAllocationsNotConfirmedDirectOrManual() {
        // Of the five overhead allocations, FA-02 (allocstatus 2), FA-03 (usetype 2) and FA-04
        // (alloctype 2) are left out. That leaves FA-01 and FA-05, which gives the expected count
        // of 2.
        String out = run(new String[] { "sca_mfgfeealloc", "ALLOC" },
                "load sca_mfgfeealloc [{\"billno\":\"FA-01\",\"allocstatus\":\"1\",\"org\":100,\"costaccount\":300},"
                        + "{\"billno\":\"FA-02\",\"allocstatus\":\"2\",\"org\":100,\"costaccount\":300},"
                        + "{\"billno\":\"FA-03\",\"allocstatus\":\"1\",\"usetype\":\"2\",\"org\":100,\"costaccount\":300},"
                        + "{\"billno\":\"FA-04\",\"allocstatus\":\"1\",\"alloctype\":\"2\",\"org\":100,\"costaccount\":300},"
                        + "{\"billno\":\"FA-05\",\"allocstatus\":\"0\",\"org\":100,\"costaccount\":300}]");
        assertTrue(out.contains("businessname=制造费用分配 detail=成功引入2条数据。 opername=分配"), out);
    }

    @Test
    void inCostCenterStepAndOtherOperationsLogSuccessWithoutWork() {
        // One scheme with two steps: the in-cost-center import, then the material allocation
        // ALLOC. MU-01 is loaded but no IMPORT step of sca_matalloc runs, so ALLOC has no
        // allocations to work on.
        String out = run(new String[] { "cad_mfgfeeallocco", "IMPORT", "sca_matalloc", "ALLOC" },
                "load sca_matusecollect [{\"billno\":\"MU-01\",\"billstatus\":\"C\",\"appnum\":\"sca\",\"org\":100,\"costcenter\":500,\"bookdate\":\"2024-01-10\","
                        + "\"entryentity\":[{\"material\":600,\"qty\":5}]}]");
        // The in-cost-center step still reports success, with a count of 0.
        assertTrue(out.contains("[message sent] to [1]: 自动执行方案 - 成本中心内分配执行成功，数据0条。"), out);
        assertTrue(out.contains("businessname=成本中心内分配 detail=成功引入0条数据。 opername=引入数据"), out);
        // The ALLOC operation logs a plain success detail instead of a count.
        assertTrue(out.contains("businessname=材料耗用分配 detail=执行成功。 opername=分配"), out);
        // No allocation records are created, confirming that ALLOC did not import MU-01.
        assertTrue(out.contains("[records] sca_matalloc: 0"), out);
    }
}
