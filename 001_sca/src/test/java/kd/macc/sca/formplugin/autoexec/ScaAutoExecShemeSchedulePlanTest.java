package kd.macc.sca.formplugin.autoexec;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class ScaAutoExecShemeSchedulePlanTest {

    /** The scheme editor (ScaAutoExecShemeEditPlugin), opened directly: its list stays behind the licence check. */
    @Test
    void theSavedSchedulePlanFillsTheSchemeAndGoesWhenTheUnsavedSchemeCloses() {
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
        assertTrue(out.contains("  sheduleplanid = 1"), out);
        assertTrue(out.contains("job.runbyuser.number=U7, job.taskclassname=kd.macc.sca.business.task.ScaAutoExecSchemeTask"), out);
        // the scheme was never saved, so closing it deletes its plan
        assertTrue(out.contains("[records] sch_schedule: 0"), out);
    }
}
