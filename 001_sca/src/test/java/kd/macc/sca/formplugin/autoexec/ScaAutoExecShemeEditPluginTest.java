/*
 * Drives the scheme editor from the shared DATA prefix. The tests check its validation, the
 * operation it fills per business type, the schedule plan it creates and removes, and that a saved
 * scheme runs through ScaAutoExecSchemeTask. The first test spans two runs: it saves on a fresh
 * database, queries the new scheme's id, and then reopens the scheme and runs the task on that
 * same database.
 */
package kd.macc.sca.formplugin.autoexec;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.runner.Runner;
import kd.macc.sca.RunnerScripts;

/** The scheme editor, opened directly (its list stays behind the licence check). */
class ScaAutoExecShemeEditPluginTest {
    /**
     * The prefix seeds org 100 with started, initialised cost account 300 and user 1. It then
     * leaves the editor open on new scheme S9 with one empty execution row, so every test
     * continues in the middle of the form.
     */
    private static final String[] DATA = {
        "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org 1\",\"dutyentry\":[{\"duty\":\"10\"}]}]",
        "load bos_user [{\"id\":1,\"number\":\"u1\",\"name\":\"User 1\"}]",
        "load bd_period [{\"id\":202401,\"number\":\"2024-01\",\"begindate\":\"2024-01-01\",\"enddate\":\"2024-01-31\"}]",
        "load cal_bd_costaccount [{\"id\":300,\"number\":\"CA1\",\"calorg\":100}]",
        "load cal_sysctrlentity [{\"org\":100,\"entry\":[{\"costaccount\":300,\"startperiod\":202401,\"currentperiod\":202401,\"isenabled\":true}]}]",
        "load sca_startstdcost [{\"billno\":\"S1\",\"org\":100,\"appnum\":\"sca\",\"entryentity\":[{\"costaccount\":300,\"isenabled\":true,\"isinit\":true}]}]",
        "app sca", "open sca_autoexecsheme", "set number S9", "set name Nightly", "set executor 1", "addrow entryentity"};

    @Test
    void schemeSavedInTheEditorImportsForItsOrgWhenItRuns() {
        // OUT1 issues material 600, qty 2, to center 500, and the sysparam sets material
        // collection to inner-system import. The first f7 on costaccount comes before an org is
        // set and is refused. The second, after org 100 is set, is limited to account 300.
        String out = RunnerScripts.runFresh(DATA,
                "load bos_costcenter [{\"id\":500,\"number\":\"CC1\",\"accountorg\":100,\"orgduty\":4,\"status\":\"C\",\"enable\":true}]",
                "load bd_material [{\"id\":600,\"number\":\"M1\",\"name\":\"Steel\"}]",
                "load cad_sysparam [{\"accountorg\":100,\"appnum\":\"sca\",\"tab\":\"costaccumultabpage\",\"matcollectway\":\"INNERSYSIMPORT\"}]",
                "load im_materialreqoutbill [{\"billno\":\"OUT1\",\"billstatus\":\"C\",\"biztime\":\"2024-01-12\",\"billentry\":"
                        + "[{\"material\":600,\"qty\":2,\"costcenter\":500}]}]",
                "setrow entryentity 0 businesstype sca_matusecollect", "addrow orgentry", "f7 costaccount 0", "setrow orgentry 0 org 100",
                "f7 costaccount 0", "setrow orgentry 0 costaccount 300", "setrow orgentry 0 user 1", "item bar_save save", "close");
        // Picking sca_matusecollect fills SYSIMPORT as the row's operation.
        assertTrue(out.contains("entryentity[0].autoexecoper = SYSIMPORT") && out.contains("[tip] 请先选择组织。")
                && out.contains("filters [id in (300)]") && out.contains("[operation] save succeeded"), out);
        // A null filter returns the one scheme saved above, and its id carries that scheme into
        // the second run.
        long id = QueryServiceHelper.queryOne("sca_autoexecsheme", "id", null).getLong("id");
        // runOnCurrent keeps the first run's database, so the scheme and the issue bill are still
        // there when the task runs.
        out = RunnerScripts.runOnCurrent("edit sca_autoexecsheme " + id, "controls", "print", "close",
                "task kd.macc.sca.business.task.ScaAutoExecSchemeTask {\"schemeId\":" + id + ",\"appId\":\"sca\"}",
                "records sca_matusecollect org,entryentity.material,entryentity.qty");
        // The reopened editor lists sca_finishcalwizards among the business types, shows app sca,
        // and keeps the org row with account CA1.
        assertTrue(out.contains("{\"value\":\"sca_finishcalwizards\"}") && out.contains("appnum = sca")
                && out.contains("[0] costaccount=CA1  {id=300} org=ORG1 Org 1 {id=100}"), out);
        // The task collected material 600, qty 2, for org 100 from OUT1.
        assertTrue(out.contains("org=100, entryentity.material=600, entryentity.qty=2"), out);
    }

    @Test
    void finishSettlementStepNeedsAnOrgAndItsCostAccount() {
        // The first save has the finish-settlement step but no org rows. The second has org 100
        // but no account. Both are refused, so nothing is saved.
        String out = RunnerScripts.runFresh(DATA, "setrow entryentity 0 businesstype sca_finishcalwizards", "item bar_save save",
                "addrow orgentry", "setrow orgentry 0 org 100", "item bar_save save", "records sca_autoexecsheme number");
        assertTrue(out.contains("[tip] 执行信息的业务类型包含有“完工产品结算”,适用组织与成本账簿不能为空"), out);
        assertTrue(out.contains("[tip] 执行信息的业务类型包含有“完工产品结算”,适用组织的成本账簿不能为空"), out);
        assertTrue(out.contains("[records] sca_autoexecsheme: 0"), out);
    }

    @Test
    void theSavedSchedulePlanFillsTheSchemeAndGoesWhenTheUnsavedSchemeCloses() {
        // The database holds only user 7. The first plan save comes before a start time is entered
        // and is refused with a tip.
        String out = Runner.runFresh(
                "load bos_user [{\"id\":7,\"number\":\"U7\",\"name\":\"Runner\"}]",
                "app sca",
                "open sca_autoexecsheme",
                "set executor 7",
                "click scheduleplan",
                "op save",
                "set starttime 2024-01-01 08:00:00",
                "set cycnum 2",
                "op save",
                "records sch_schedule txtdesc,job.runbyuser.number,job.taskclassname",
                "close",
                "records sch_schedule id");
        assertTrue(out.contains("[tip] 请录入开始时间。"), out);
        // the plan's description comes back on one line, with the plan's id
        assertTrue(out.contains("  scheduleplan = 开始时间：2024-01-01 08:00:00每2天执行一次。"), out);
        // The plan's id is written back to the scheme; it is 1 because this is the first plan on
        // the fresh database.
        assertTrue(out.contains("  sheduleplanid = 1"), out);
        // The plan's job runs as the scheme's executor U7 and calls ScaAutoExecSchemeTask.
        assertTrue(out.contains("job.runbyuser.number=U7, job.taskclassname=kd.macc.sca.business.task.ScaAutoExecSchemeTask"), out);
        // the scheme was never saved, so closing it deletes its plan
        assertTrue(out.contains("[records] sch_schedule: 0"), out);
    }

    @Test
    void clearingTheBusinessTypeClearsTheRowsOperation() {
        // Setting the business type and then clearing it must also clear the operation it filled,
        // without throwing.
        String out = RunnerScripts.runFresh(DATA, "setrow entryentity 0 businesstype sca_matusecollect", "setrow entryentity 0 businesstype null");
        assertTrue(out.contains("entryentity[0].businesstype = null\n  entryentity[0].autoexecoper = null") && !out.contains("[exception]"), out);
    }
}
