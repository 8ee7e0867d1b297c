/*
 * Opens the task-running form on two task configs that cannot start, one naming a class that does
 * not exist and one with an empty class. Between them it runs a normal period-end calculation and
 * checks that the calculation still finishes.
 */
package kd.macc.sca.formplugin.calc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.Runner;

class TaskRunningEditPluginTest {

    @Test
    void aTaskThatCannotStartClosesItsPageAndLaterCalculationsStillRun() {
        // Task 9002 opens first, so its failure comes before the wizard's run, whose label must
        // still count both cost objects. The empty-class task opens last, and only output after
        // that point is searched for the close.
        String out = Runner.runFresh(StdCostCalcData.with(
                "load sca_taskconfig [{\"id\":9001,\"number\":\"NOCLASS\",\"name\":\"No class\",\"class\":\"\",\"nextentity\":\"sca_finishcalend\"},"
                        + "{\"id\":9002,\"number\":\"BAD\",\"name\":\"Bad\",\"class\":\"kd.macc.sca.NoSuchTask\",\"nextentity\":\"sca_finishcalend\"}]",
                "load sca_taskrecord [{\"id\":9101,\"taskname\":\"No class\",\"status\":\"2\",\"progress\":0},{\"id\":9102,\"taskname\":\"Bad\",\"status\":\"2\",\"progress\":0}]",
                "app sca",
                "open sca_taskrunning {\"calcParam\":\"{}\",\"taskConfigId\":9002,\"taskRecordId\":9102}",
                "open sca_wipcalwizards",
                "set costcenter 600",
                "item startcalc",
                "progress 100",
                "controls",
                "open sca_taskrunning {\"calcParam\":\"{}\",\"taskConfigId\":9001,\"taskRecordId\":9101}",
                "progress 3"));
        // a class that fails to load leaves the shared pool running for the next calculation
        assertTrue(out.contains("labsuccesscocount (Label) {\"text\":\"2\"}"), out);
        // a config without a class schedules nothing: its page closes rather than polling on
        String noClass = out.substring(out.indexOf("> open sca_taskrunning {\"calcParam\":\"{}\",\"taskConfigId\":9001"));
        assertTrue(noClass.contains("[closed] sca_taskrunning") && !noClass.contains("[progress]"), out);
    }
}
