package kd.macc.sca.opplugin;

import kd.macc.sca.RunnerScripts;

/** A small org with two cost centers, a cost driver, a cost account (current period 2024-02), a material and a cost object. */
public final class OpTestData {
    private static final String[] BASE = {
        "load bos_user [{\"id\":1,\"number\":\"U1\",\"name\":\"Tester\"}]",
        "load bos_org [{\"id\":100,\"number\":\"ORG1\",\"name\":\"Org one\",\"enable\":true,\"status\":\"C\"}]",
        "load bos_costcenter [{\"id\":200,\"number\":\"CC1\",\"name\":\"Center one\",\"accountorg\":100,\"orgduty\":4,\"enable\":true,\"status\":\"C\"},"
            + "{\"id\":201,\"number\":\"CC2\",\"name\":\"Center two\",\"accountorg\":100,\"orgduty\":4,\"enable\":true,\"status\":\"C\"}]",
        "load bd_measureunits [{\"id\":50,\"number\":\"H\",\"name\":\"Hour\",\"precision\":2,\"enable\":true,\"status\":\"C\"}]",
        "load cad_costdriver [{\"id\":300,\"number\":\"CD1\",\"name\":\"Driver one\",\"status\":\"C\",\"enable\":true,\"allocclass\":\"COSTCENTER\",\"appnum\":\"sca\",\"unit\":50}]",
        "load cal_bd_costaccount [{\"id\":600,\"number\":\"CA1\",\"name\":\"Account one\",\"calorg\":100,\"enable\":true,\"status\":\"C\"}]",
        "load bd_period [{\"id\":901,\"number\":\"2024-01\",\"name\":\"2024-01\",\"begindate\":\"2024-01-01\",\"enddate\":\"2024-01-31\"},"
            + "{\"id\":902,\"number\":\"2024-02\",\"name\":\"2024-02\",\"begindate\":\"2024-02-01\",\"enddate\":\"2024-02-29\"}]",
        "load cal_sysctrlentity [{\"org\":100,\"entry\":[{\"costaccount\":600,\"startperiod\":901,\"currentperiod\":902,\"isenabled\":true}]}]",
        "load bd_material [{\"id\":400,\"number\":\"M1\",\"name\":\"Mat one\",\"status\":\"C\",\"enable\":true}]",
        "load cad_costobject [{\"id\":500,\"billno\":\"CO1\",\"name\":\"Obj one\",\"org\":100,\"costcenter\":200,\"material\":400,\"status\":\"C\",\"enable\":true}]" };

    private OpTestData() {
    }

    /** Runs the lines on a fresh database holding the base data. */
    public static String run(String... lines) {
        return RunnerScripts.runFresh(BASE, lines);
    }
}
